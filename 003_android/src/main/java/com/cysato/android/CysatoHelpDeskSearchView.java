package com.cysato.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * {@link android.widget.RelativeLayout} subclass that implements a Cysato HelpDesk view.
 * Can be used with custom layout, or within an activity. If used without the <code>attrs</code>
 * parameter, then creates a default layout.
 */
public class CysatoHelpDeskSearchView extends RelativeLayout implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "com.cysato.android.CysatoHelpDeskSearchView";

    // native strings, positions, etc.
    // input field
    public static final int INPUT_ID = 101;
    // input bar
    private static final int INPUT_BAR_ID = 102;
    // progress bar
    private static final int PROGRESS_ID = 103;

    /*
    class extensions:
    - xml layout
    - subclassing and overriding the getResultLayout() method
     */

    // the input box for query terms
    private EditText input;
    // the query results list
    private ListView list;
    // the progress spinner
    private ProgressBar progress;
    private RelativeLayout inputBar;
    // the platform application name
    private String platformapp;
    // the platform application version
    private String platformappversion;
    // the query result cache
    private LruCache<String, SearchResult> resultCache;
    // a series identifier for all requests from this session
    private String series;
    // the device identifier
    private String deviceId;
    // the user identifier
    private String userId;
    // the URL query client
    private URLClient client;
    // the number of results to retrieve at a time
    private int limit;
    // the query sequence number
    private int querySequenceNumber;
    // the number of the query result being displayed
    private int displaySequenceNumber;
    // the query request queue
    private ArrayList<SearchRequest> requests;
    // query progress
    private boolean querying;
    // default query processed
    private boolean processedDefault;
    // an executor to run the search requests in the background
    private ExecutorService exec;
    // the current adapter
    private ResultsAdapter adapter;
    private SelectionListener mSelectionListener;
    // the skipped queries
    private ArrayList<String> skips;
    // do we have offline support?
    private boolean offlineAvailable, offlineReady,offlineResult;
    // the application ID
    private String appId;
    // this is the default query
    private String defaultQuery;
    // the search context used to segment the results
    private String context;
    // the minimum number of characters to optimize queries
    private int minimumQueryLength;
    // a hint for the input field
    private String hint;

    // offline app data folder
    private File appCacheFolder;
    // WebView to do Offline search
    private WebView offlineSearch;

    /**
     * Creates a new Cysato support view with the data from the XML specified by <code>attrs</code>
     * @param context the enclosing activity's context.
     * @param attrs the associated XML configuration file.
     * @param defStyle
     */
    public CysatoHelpDeskSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    /**
     * Creates a new Cysato support view with the data from the XML specified by <code>attrs</code>
     * @param context the enclosing activity's context.
     * @param attrs the associated XML configuration file.
     */
    public CysatoHelpDeskSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    /**
     * Creates a new Cysato support view, using the default layout. Used to contain the view inside of an activity.
     * @param context the enclosing activity's context.
     */
    public CysatoHelpDeskSearchView(Context context) {
        super(context);
        setup(null);
    }

    private void setup(AttributeSet attrs) {
        limit = 20;
        context = "";
        mSelectionListener = null;
        // Starts above displaySequenceNumber, so the first reply is always newer than what is
        // shown.
        querySequenceNumber = 1; // initialize to 1st query sequence
        displaySequenceNumber = 0; // nothing displayed yet
        requests = new ArrayList<SearchRequest>(8);
        querying = false;
        // Queries shorter than this are not sent.
        minimumQueryLength = 3; // aka "", "a", "ab"
        processedDefault = false;
        defaultQuery = null;
        skips = new ArrayList<String>(10);
        series = UUID.randomUUID().toString();
        deviceId = null;
        userId = null;
        // TODO: make the agent string and accept headers configurable
        StringBuilder ua = new StringBuilder(1024);
        ua.append("Android Cysato 1.1; ");
        ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
        ua.append(Build.VERSION.INCREMENTAL).append(");");
        ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
        ua.append(";Device: ").append(Build.DEVICE);
        ua.append("; Model: ").append(Build.MODEL);
        ua.append(" (").append(Build.PRODUCT).append(")");
        client = new URLClient(ua.toString());
        PackageManager pm = getContext().getPackageManager();
        platformapp = pm.getApplicationLabel(getContext().getApplicationInfo()).toString();
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            platformappversion = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            platformappversion = null;
        }
        // Settings must be read before buildLayout, which uses the hint.
        applySettings(attrs);
        buildLayout();
        // In the layout editor no listeners, executor or cache are set up. Every other method
        // assumes these fields are set.
        if (this.isInEditMode()) return;
        // 101 is INPUT_ID, the EditText made in buildLayout. A custom layout without that ID
        // leaves the field without a text watcher.
        input = (EditText) findViewById(101);
        if (input != null)
            input.addTextChangedListener(textWatcher);
        progress = (ProgressBar) findViewById(PROGRESS_ID);
        list = (ListView) findViewById(android.R.id.list);
        list.setOnScrollListener(this);
        inputBar = (RelativeLayout)findViewById(INPUT_BAR_ID);
        // A single worker thread, so at most one search request runs at a time.
        exec = Executors.newFixedThreadPool(1);
        adapter = new ResultsAdapter(getContext(), android.R.layout.two_line_list_item);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // set up the lru cache for results
        // TODO: make the max cache size configurable
        resultCache = new LruCache<String, SearchResult>(1024 * 1024) {
            @Override
            protected int sizeOf(String key, SearchResult obj) {
                return obj.size;
            }
        };
        // TODO: revise this logic
        offlineAvailable = false;
        offlineReady = false;
    }

    private void processDefaultQuery() {
        // Runs at most once per view, even if setDefaultQuery is called again.
        if(processedDefault) return;
        processedDefault = true;
        if(defaultQuery != null) {
            SearchRequest req = new SearchRequest(defaultQuery, querySequenceNumber);
            req.isDefault = true;
            req.offset = 0;
            req.limit = limit;
            // Put at the head of the queue, because startQuerying runs only index 0.
            requests.add(0, req);
            if (!querying)
                startQuerying();
        }
    }

    private void applySettings(AttributeSet attrs) {
	hint = "How can we help?";
	// Without attributes the default hint is kept.
	if(attrs == null) return;
	TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
	TypedValue value = new TypedValue();
	// if this is a reference to a string table value, this returns the
	// actual reference id; if it is an inline string, it returns the data
	// type of TYPE_STRING and assigns the actual string value to the 'string'
	// field...
	typedArray.getValue(0, value);
	typedArray.recycle();
	// Only an inline string hint is used. A resource reference keeps the default hint.
	if(value.type == TypedValue.TYPE_STRING) hint = value.string.toString();
    }

    /**
     * Creates the default layout for a HelpDesk Support screen.
     */
    protected void buildLayout() {
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setId(INPUT_BAR_ID);
        rl.setBackgroundResource(android.R.drawable.bottom_bar);
        rl.setPadding(0,0,0,0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_TOP);
        addView(rl, lp);
        EditText et = new EditText(getContext());
        et.setId(INPUT_ID);
        et.setMaxLines(1);
        et.setHint(hint);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(5,5,5,5);
        rl.addView(et,lp);
        progress = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleSmall);
        progress.setId(PROGRESS_ID);
        progress.setVisibility(View.GONE);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Puts the spinner at the right edge inside the input field.
        lp.addRule(ALIGN_RIGHT,INPUT_ID);
        lp.addRule(CENTER_VERTICAL);
        lp.setMargins(0,0,10,0);
        rl.addView(progress,lp);
        ListView lv = new ListView(getContext());
        lv.setId(android.R.id.list);
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.WHITE);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(BELOW, INPUT_BAR_ID);
        lp.setMargins(5,0,5,0);
        // If the input bar is gone, the list lines up with the parent's top instead.
        lp.alignWithParent = true;
        addView(lv,lp);
    }

    /**
     * Retrieves the input EditText.
     * @return the input {@link android.widget.EditText} used to take in the query strings
     */
    public EditText getInputField() {
        return input;
    }

    /**
     * Sets the user identifier associated with the end user.
     * @param user the user identifier.
     */
    public void setUser(String user) {
        userId = user;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String query = s.toString();
            // Shorter input sends nothing. Clearing the field shows the cached default-query
            // result, if one is cached, and bumps the sequence so older replies can't replace it.
            if(query.length() < minimumQueryLength) {
                if(query.length() == 0 && defaultQuery != null) {
                    SearchResult sr = resultCache.get(defaultQuery);
                    if (sr != null) {
                        // we have a cache hit, so make this the current result
                        requests.clear();
                        // The bump must come before rendering, so the result shown is stamped
                        // newer than any reply still in flight.
                        querySequenceNumber++;
                        renderSearchResult(querySequenceNumber, sr);
                    }
                }
                return;
            }
            // create a new request
            querySequenceNumber++;
            SearchResult sr = resultCache.get(query);
            if (sr != null) {
                // we have a cache hit, so make this the current result
                requests.clear();
                renderSearchResult(querySequenceNumber, sr);
                return;
            }
            // there was no cache hit, so lets add this to the pending queue and
            // go nuts!
            SearchRequest req = new SearchRequest(query, querySequenceNumber);
            req.offset = 0;

            req.limit = limit;
            requests.add(0, req);
            if (!querying)
                startQuerying();
            else
                skips.add(query);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };
    private final static int MSG_QUERY = 1;
    private final static int MSG_QUERY_NEW_RESULTS = 2;
    private final static int MSG_QUERY_UPDATE_RESULTS = 3;
    private final static int MSG_OFFLINE_SEARCH = 4;

    void renderSearchResult(int sequenceNumber, SearchResult result) {
        adapter.currentResults = result;
        displaySequenceNumber = sequenceNumber;
        adapter.notifyDataSetChanged();
    }

    void updateSearchResult(SearchResultRow[] rows) {
        int i = 0;
        // Copies incoming rows into the slots after the rows already shown and stops when the
        // array fills. Example: with 20 shown of 25, only 5 of 10 incoming rows are stored and the
        // count rises to 25.
        while(i < rows.length && (i+adapter.currentResults.offset) != adapter.currentResults.results.length) {
            adapter.currentResults.results[i+adapter.currentResults.offset] = rows[i];
            ++i;
        }
        adapter.currentResults.offset += i;
        adapter.notifyDataSetChanged();
    }

    void startQuerying() {
        // Only the newest request (index 0) is run and the rest of the queue is dropped. Typing
        // faster than the server answers sends just the latest text.
        SearchRequest req = requests.remove(0);
        // clear the queue
        requests.clear();
        querying = true;
        // The skipped list is posted with this request as a JSON array, minus entries equal to
        // this query, and is then emptied.
        if (skips.size() > 0) {
            req.setSkipped(getSkipped(skips, req.getQuery()));
            skips.clear();
        }
        exec.execute(req);
        progress.setVisibility(View.VISIBLE);
    }

    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_NEW_RESULTS:
                    if (msg.obj != null) {
                        // cache this thing!
                        SearchResult sr = (SearchResult) msg.obj;
                        resultCache.put(sr.query, sr);
                        // Sequence numbers only grow, so an older reply that arrives after a newer
                        // result is shown is still cached but not rendered.
                        if (displaySequenceNumber < msg.arg1)
                            renderSearchResult(msg.arg1, sr);
                    }
                    // one of our requests finished, so check to see if we have to make another one
                    if(requests.isEmpty()) {
                        querying = false;
                        progress.setVisibility(View.GONE);
                    } else {
                        startQuerying();
                    }
                    break;
                case MSG_QUERY_UPDATE_RESULTS:
                    // A page reply for a query older than the one now shown is dropped.
                    if (msg.obj != null && msg.arg1 >= displaySequenceNumber) {
                        updateSearchResult((SearchResultRow[]) msg.obj);
                    }
                    // a page request finished as well: run the next request or stop the spinner
                    if (requests.isEmpty()) {
                        querying = false;
                        progress.setVisibility(View.GONE);
                    } else {
                        startQuerying();
                    }
                    break;
                case MSG_OFFLINE_SEARCH:
                    // Called on the main thread, as WebView calls require.
                    performOfflineSearch(msg.arg1, msg.obj.toString());
                    break;
            }
        }
    };

    private static String formatMillis(long _time, boolean showMillis) {
        long time = _time;
        StringBuilder buf = new StringBuilder(12);
        if (time < 0) {
            buf.append('-');
            time = Math.abs(time);
        }
        // quick formatting for ms, s, m and h.
        long x = time / (60 * 60 * 1000);
        if (x > 0) {
            // Pads to two digits. Hours above 99 drop the leading digit of the padded string.
            String str = "0" + x;
            buf.append(str.length() > 2 ? str.substring(1) : str).append(":");
        }
        String str = "0" + (time % (60 * 60 * 1000)) / (60 * 1000);
        buf.append(str.substring(str.length() - 2)).append(":");
        str = "0" + (time % (60 * 1000)) / 1000;
        buf.append(str.substring(str.length() - 2));
        if (showMillis) {
            buf.append(".");
            str = "00" + (time % 1000);
            buf.append(str.substring(str.length() - 3));
        }
        return buf.toString();
    }

    /**
     * Sets the application ID for this view.
     * @param appId the application ID of the view to associate to.
     * @return if the app id is accepted.
     */
    public boolean setAppId(String appId) {
        if (appId == null || "".equals(appId.trim())) return false;
        this.appId = appId;
        // The device ID is read once from storage, or created and saved if absent, so it stays the
        // same across sessions for this app ID.
        if (deviceId == null) {
            DbAdapter mDbHelper = new DbAdapter(getContext(), appId);
            try {
                mDbHelper.open();
                deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
                }
            } finally {
                mDbHelper.close();
            }
            // Offline search starts only if the cached index page exists under
            // cache/Cysato/<appId>/offlineindex.html.
            if (offlineSearch == null) {
                // check for offline files
                File f = new File(getContext().getCacheDir(), "Cysato");
                if (f.exists()) {
                    // TODO: Can have a productId selected before the appId is set, so the original default folder will not be found
                    appCacheFolder = new File(f, appId);
                    if (appCacheFolder.exists()) {
                        // TODO: Use IndexReader to check if there is an offline index before loading the WebView
                        f = new File(appCacheFolder, "offlineindex.html");
                        if (f.exists())
                            setupOffline(f);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets the number of results to display.
     * @param limit the number of results to display.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Retrieves that number of results to display.
     * @return the set limit value. The default is 20.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Do not use.
     * @param query
     */
    public void setDefaultQuery(String query) {
        defaultQuery = query;
        processDefaultQuery();
    }

    /**
     * Sets the help desk search context.
     * This is a value that can be used to segment the help desk views.
     * @param context the context as an identifier string.
     * @return if the context was set correctly.
     */
    public boolean setContext(String context) {
        // sometimes this might be set to empty
        this.context = context;
        if(this.context != null)
            this.context = this.context.trim();
        return true;
    }

    /**
     * Sets the minimum query character length.
     * Queries less than this length will not be executed.
     * @param minimumQueryLength the minimum number of characters before issuing a query
     * @return if the minimum query length was successfully set.
     */
    public boolean setMinimumQueryLength(int minimumQueryLength) {
        // Values below 1 are rejected and the current length is kept.
        if (minimumQueryLength < 1)
            return false;
        this.minimumQueryLength = minimumQueryLength;
        return true;
    }

    /**
     * Checks the user id associated with the end user. The value is not stored.
     * @param userID the user id to check
     * @return if the user id is non-empty.
     */
    public boolean setUserID(String userID) {
        // Only checks the value. Nothing is stored.
        if (userID == null || "".equals(userID.trim()))
            return false;
        return true;
    }

    /**
     * The results adapter that uses the layout of the row to render the results.
     */
    class ResultsAdapter extends ArrayAdapter<SearchResultRow> {
        // the current context
        Context context;
        // the last time we rendered anything
        long lastTime;
        // the search result currently being displayed
        SearchResult currentResults;

        ResultsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
            currentResults = null;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null)
                v = getResultLayout();
            SearchResultRow row = getItem(position);
            if (willRenderResult()) {
                // call the render method
                renderResult(v, row);
            } else {
                // default rendering behavior
                TextView header = (TextView) v.findViewById(android.R.id.text1);
                TextView snippet = (TextView) v.findViewById(android.R.id.text2);
                if (row != null) {
                    header.setText(row.header);
                    snippet.setText(row.snippet);
                }
            }
            return v;
        }

        public int getCount() {
            if (currentResults == null) return 0;
            return currentResults.offset;
        }

        public long getItemId(int position) {
            return -1;
        }

        public int getPosition(SearchResultRow item) {
            if (currentResults != null) {
                for (int i = 0; i < currentResults.offset; i++)
                    if (currentResults.results[i] == item)
                        return i;
            }
            // Returns 0, not -1, when the item is not found.
            return 0;
        }


        public SearchResultRow getItem(int position) {
            // Positions past the filled rows return null, even though the array may be larger.
            if (currentResults != null && position >= 0 && position < currentResults.offset)
                return currentResults.results[position];
            return null;
        }
    }

    /**
     * Called when an item in the ListView is selected.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchResultRow obj = adapter.getItem(position);
        // return control to the app if it wants to handle this event.
        if (mSelectionListener != null) {
            // A listener returning true stops the built-in article screen from opening.
            if (mSelectionListener.onSelect(obj.id, obj.title, obj.url, obj.body))
                return;
        }
        // start the selected HelpDesk thread
        Intent it = new Intent(this.getContext(), CysatoHelpDeskArticleViewActivity.class);
        // if we are displaying an offline article, open up the cached article
        it.putExtra(Intent.EXTRA_TITLE, obj.title);
        it.putExtra(Intent.EXTRA_UID, obj.id);
        it.putExtra(Intent.EXTRA_STREAM, obj.body);
        it.putExtra("baseurl", obj.url);
        // For offline results the body and base URL come from the cached index.json when it can be
        // read. Otherwise the values from the row are kept.
        if (offlineResult) {
            // look for the different object
            File cacheFolder = new File(appCacheFolder, obj.id);
            if (cacheFolder.exists()) {
                File cacheFile = new File(cacheFolder, "index.json");
                if (cacheFile.exists()) {
                    try {
                        JSONObject cacheData = (JSONObject) new JSONTokener(ArticleCacheUpdater.getFileContentsAsString(cacheFile)).nextValue();
                        JSONObject articleData = cacheData.getJSONObject("data");
                        it.putExtra(Intent.EXTRA_STREAM, articleData.getString("content"));
                        it.putExtra("baseurl", articleData.getString("baseurl"));
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
        it.putExtra("com.cysato.android.KEY_APPID", appId);
        getContext().startActivity(it);
    }

    /**
     * Sets the listener for when a result in the ListView is selected.
     * @param l the listener to set
     */
    public void setSelectionListener(SelectionListener l) {
        mSelectionListener = l;
    }

    /**
     * Stops the HelpDesk search view.
     * Must be called during the enclosing activity's onDestroy() method.
     */
    public void destroy() {
        // stop the background executor and drop pending messages
        exec.shutdown();
        msgHandler.removeMessages(MSG_QUERY);
        msgHandler.removeMessages(MSG_QUERY_NEW_RESULTS);
        msgHandler.removeMessages(MSG_QUERY_UPDATE_RESULTS);
        msgHandler.removeMessages(MSG_OFFLINE_SEARCH);
    }

    /**
     * Retrieves the input bar.
     * @return the RelativeLayout that holds the input field
     */
    public RelativeLayout getInputBar() {
        return inputBar;
    }

    /**
     * Interface class for the callback the user selects a search result
     * @see #setSelectionListener(SelectionListener)
     */
    public interface SelectionListener {
        /**
         * Callback method for when an item in the List View is selected
         * @param id the identifier of the item
         * @param title the title of the item
         * @param url the url to the source of the item
         * @param body the HTML body of the item
         * @return false to allow the default handling of the item click (displays an internal view)
         *         true to indicate that the application has handled the item selection
         */
        public boolean onSelect(String id, String title, String url, String body);
    }

    public interface ErrorListener {
        public void onSearchRequestFailed();
    }
    /**
     * A data structure for the rows for the search results returned from a search request.
     */
    public class SearchResultRow {
        String id, title, body, url, baseurl, plain;
        Spanned header, snippet;

        SearchResultRow() { }

        /**
         * Returns the unique identifier for the article.
         * @return article identifier
         */
        public String getId() { return id; }

        /**
         * Returns the title of the article.
         * @return article title
         */
        public String getTitle() { return title; }

        /**
         * Returns the HTML content of the article.
         * @return article HTML body
         */
        public String getContent() { return body; }

        /**
         * Returns the url of the article and where it may be present on the Internet.
         * @return article URL
         */
        public String getURL() { return url; }

        /**
         * Returns the base URL for the article.
         * @return base URL
         */
        public String getBaseURL() { return baseurl; }
    }

    /**
     * An object that coalesces a set of {@link SearchResultRow}s.
     */
    class SearchResult {
        int size, start, offset;
        SearchResultRow[] results;
        String query;

        SearchResult(int size, int start, SearchResultRow[] results, String query, int offset) {
            this.query = query;
            this.results = results;
            this.size = size;
            this.start = start;
            this.offset = offset;
        }

    }

    /**
     * A class responsible for executing a query URL in the background and processing the resulting JSON.
     * This class is an implementation of Runnable, and is executed via ExecutorService.execute().
     */
    class SearchRequest implements Runnable {
        // the query string
        String query;
        // the list of skipped queries
        String skipped;
        // the query sequence number
        int sequenceNumber, limit, offset;
        boolean isDefault;

        SearchRequest(String query, int sequenceNumber) {
            this.query = query;
            this.sequenceNumber = sequenceNumber;
            skipped = null;
            isDefault = false;
            // default versions
            limit = offset = -1;
        }

        String getQuery() {
            return query;
        }

        void setSkipped(String skipped) {
            this.skipped = skipped;
        }

        public void run() {
            Message m = Message.obtain();
            m.what = MSG_QUERY_NEW_RESULTS;
            m.arg1 = sequenceNumber;
            try {
                StringBuilder sb = new StringBuilder(300);
                sb.append("app=").append(URLEncoder.encode(appId));
                sb.append("&query=").append(URLEncoder.encode(query));
                if (context != null && !"".equals(context))
                    sb.append("&context=").append(URLEncoder.encode(context));
                if(skipped != null)
                    sb.append("&skipped=").append(URLEncoder.encode(skipped));
                // Paging parameters are sent only when both are set. The default -1 leaves the
                // server's defaults.
                if(limit != -1 && offset != -1) {
                    sb.append("&limit=").append(String.valueOf(limit));
                    sb.append("&offset=").append(String.valueOf(offset));
                }
                HashMap<String, String> hdrs = new HashMap<String, String>(10);
                hdrs.put("X-Cysato-Platform-Version", "Android 2.5.0");
                hdrs.put("X-Cysato-Series-ID", series);
                hdrs.put("X-Cysato-Sequence-ID", String.valueOf(sequenceNumber));
                if (isDefault)
                    hdrs.put("X-Cysato-Default-Query", "1");
                if (deviceId != null)
                    hdrs.put("X-Cysato-Device-ID", deviceId);
                if (userId != null)
                    hdrs.put("X-Cysato-User-ID", userId);
                hdrs.put("X-Cysato-App-Name", platformapp);
                if (platformappversion != null)
                    hdrs.put("X-Cysato-App-Version", platformappversion);
                hdrs.put("X-Cysato-Device-Info", CysatoCore.getDeviceInfo());
                String res = client.executePost(CysatoCoreService.serverURL("https://api.helpdesk.example/search"), sb.toString(), hdrs);
                // These fields are written on the worker thread and read on the main thread.
                offlineResult = false;
                // Paged requests (offset above 0) become update messages holding bare rows. The
                // first page becomes a SearchResult whose array is sized by the server's total
                // count.
                processSearchResults(offset, query, res, m);
            } catch (Exception e) {
                // swallow, but dispatch a completed search result without any results
                if(offlineReady && offset == 0) {
                    // offline search
                    m.what = MSG_OFFLINE_SEARCH;
                    m.obj = query;
                }
                // TODO: Can try to fire off the offline search request if there is no network connection...
            }
            // now post this bad boy to the main thread to do all the UI stuff
            msgHandler.sendMessageDelayed(m, 1);
        }
    }

    void processSearchResults(int offset, String query, String res, Message m) throws Exception {
        // Throws if the response has no "suggestions" array, or if the first page has no "count"
        // or "start". Callers treat the throw as a failed search.
        JSONObject obj = (JSONObject) new JSONTokener(res).nextValue();
        JSONArray suggestions = obj.getJSONArray("suggestions");
        if (offset > 0) {
            SearchResultRow[] results = new SearchResultRow[suggestions.length()];
            // add the options to the result set
            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject option = suggestions.getJSONObject(i);
                JSONObject data = option.getJSONObject("data");
                SearchResultRow row = new SearchResultRow();
                results[i] = row;
                row.id = data.getString("id");
                row.title = option.getString("value");
                row.url = data.getString("url");
                row.body = data.getString("body");
                row.baseurl = data.getString("baseurl");
                row.plain = data.getString("plain");
                row.header = Html.fromHtml(row.title);
                row.snippet = Html.fromHtml(row.body);
            }
            m.obj = results;
            m.what = MSG_QUERY_UPDATE_RESULTS;
        } else {
            int count = obj.getInt("count");
            int start = obj.getInt("start");
            // The array is sized by the total count, not by the rows returned. Rows past
            // suggestions.length() stay null until more pages fill them.
            SearchResultRow[] results = new SearchResultRow[count];
            if (suggestions.length() > 0) {
                // add the options to the result set
                for (int i = 0; i < suggestions.length(); i++) {
                    JSONObject option = suggestions.getJSONObject(i);
                    JSONObject data = option.getJSONObject("data");
                    SearchResultRow row = new SearchResultRow();
                    results[i] = row;
                    row.id = data.getString("id");
                    row.title = option.getString("value");
                    row.url = data.getString("url");
                    row.body = data.getString("body");
                    row.baseurl = data.getString("baseurl");
                    row.plain = data.getString("plain");
                    row.header = Html.fromHtml(row.title);
                    row.snippet = Html.fromHtml(row.body);
                }
            }
            // The last argument is the number of rows filled so far, which becomes the adapter's
            // row count.
            m.obj = new SearchResult(count, start, results, query, suggestions.length());
        }
    }

    /*
    override this method in order to allow
        customized values of the result ListView row
     */
    /**
     * Returns the view to use for a result row.
     * @return the inflated row view
     */
    protected View getResultLayout() {
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.two_line_list_item, null);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setMaxLines(1);
        tv = (TextView) v.findViewById(android.R.id.text2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setMaxLines(2);
        return v;
    }

    private static String getSkipped(ArrayList<String> skipped, String query) {
        int size = skipped.size();
        JSONArray arr = new JSONArray();
        for (int i = 0; i < size; i++) {
            String s = skipped.get(i);
            if (!s.equals(query))
                arr.put(s);
        }
        return arr.toString();
    }

    /**
     * Determines whether result rendering will happen
     * @return true if custom result rendering will occur
     */
    protected boolean willRenderResult() { return false; }

    /**
     * Override in order to draw the contents of the row for a result
     * @param result the {@link SearchResultRow} that includes all the data for the selected result row
     * @param row the view to draw the row data onto
     */
    protected void renderResult(View row, SearchResultRow result) { }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        // Loads more rows when the last row is visible, nothing is in flight, and the server
        // reported more rows than are held. The next page is capped at 10 rows. Example: size 25,
        // offset 20 gives limit 5.
        if(lastItem == totalItemCount && adapter != null && adapter.currentResults != null) {
            // check against the size
            if(!querying && adapter.currentResults.offset < adapter.currentResults.size) {
                // can progress!
                SearchRequest req = new SearchRequest(adapter.currentResults.query, querySequenceNumber);
                req.offset = adapter.currentResults.offset;
                req.limit = adapter.currentResults.size - req.offset;
                if(req.limit > 10) req.limit = 10;
                requests.add(0, req);
                startQuerying();
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    // call loadUrl to perform offline search
    void performOfflineSearch(int sequenceNumber, String query) {
        // The query is JSON-quoted so that quotes in the text can't break the script.
        offlineSearch.loadUrl("javascript:sequenceSearch(\""+sequenceNumber+"\", "+JSONObject.quote(query)+");");
    }

    // called when the webview loads the index, and hence is ready to receive search terms
    void onOfflineReady() {
        offlineReady = true;
    }

    // called with the results of an offline search
    void onSearchReceived(String _sequenceNumber, String query, String response) {
        Message m = Message.obtain();
        // now post this bad boy to the main thread to do all the UI stuff
        m.what = MSG_QUERY_NEW_RESULTS;
        // Throws NumberFormatException if the page sends a non-numeric sequence.
        m.arg1 = Integer.valueOf(_sequenceNumber);
        try {
            // Offset 0 gives a full SearchResult. If parsing fails, the message carries no result
            // but still ends the request cycle.
            processSearchResults(0, query, response, m);
            offlineResult = true;
        } catch (Exception e) { }
        msgHandler.sendMessageDelayed(m, 1);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void setupOffline(File index) {
        offlineAvailable = true;
        offlineSearch = new WebView(getContext());
        // we want/need javascript
        offlineSearch.getSettings().setJavaScriptEnabled(true);
        // the index is a file:// page, which needs file access since API 30
        offlineSearch.getSettings().setAllowFileAccess(true);
        offlineSearch.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // to indicate that we are ready for search
                onOfflineReady();
            }
        });
        // A zero-size view, so the WebView runs the index script without being seen.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,0);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(offlineSearch,lp);
        Object queryHandler = new Object() {
            @SuppressWarnings("unused")
            @android.webkit.JavascriptInterface
            public void onSearch(String sequenceNumber, String query, String response) {
                onSearchReceived(sequenceNumber, query, response);
            }
        };
        // The page reports results through window.handler.onSearch. The callback runs off the main
        // thread and only posts a message.
        offlineSearch.addJavascriptInterface(queryHandler, "handler");
        offlineSearch.loadUrl(index.toURI().toString());
    }
}

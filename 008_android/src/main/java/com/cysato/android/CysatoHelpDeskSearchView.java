/*
 * A self-contained search widget that builds its own input bar, spinner and result list, sends
 * typed queries to a help-desk search service one at a time on a background thread, and lists the
 * matching articles. Text changes from the TextWatcher become SearchRequest objects queued in
 * requests, and startQuerying sends only the newest of them to the single-thread executor. Each
 * request posts its parsed SearchResult back to mHandler, which caches it by query text, draws it
 * if it is newer than what is on screen, and then sends the next pending request. Tapping a row
 * goes either to a SelectionListener or to an article activity, and every request carries the
 * appId given through setAppId.
 */
package com.cysato.android;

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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CysatoHelpDeskSearchView extends RelativeLayout implements AdapterView.OnItemClickListener {
  private static final String TAG="com.cysato.android.CysatoHelpDeskSearchView";
  /**
   * Public so that callers and subclasses can look up the generated input field with findViewById.
   */
  public static final int INPUT_ID = 101;
  private static final int INPUT_BAR_ID = 102;
  private static final int PROGRESS_ID = 103;
  
  private EditText input;
  private ListView list;
  private RelativeLayout inputBar;
  private ProgressBar progress;
  private String hint;
  private LruCache<String, SearchResult> resultCache;
  
  private ExecutorService exec;
  
  private String appId;
  private String context = "";
  private SelectionListener mSelectionListener = null;
  
  private ResultsAdapter adapter;
  
  
  /**
   * querySequenceNumber goes up on each accepted text change and tags the request or cached result
   * for it, while displaySequenceNumber keeps the tag of the result now on screen, so that a late
   * reply for an older query is not drawn over a newer one.
   */
  private int querySequenceNumber = 1, displaySequenceNumber = 0;
  /**
   * Pending requests with the newest at index 0; startQuerying sends that one and discards the
   * others.
   */
  private ArrayList<SearchRequest> requests = new ArrayList<SearchRequest>(8);
  /**
   * True while a request is on the executor; only the handler clears it, once no requests are
   * pending.
   */
  private boolean querying = false;
  
  private int minimumQueryLength = 3;
  
  private String series;
  private String deviceId;
  private String userId;
  private String platformapp = null;
  private String platformappversion = null;
  
  private boolean processedDefault = false;
  private String defaultQuery = null;
  
  /**
   * Queries typed while a request was in flight; they go out with the next request as a JSON array
   * and are then cleared.
   */
  private ArrayList<String> skips = new ArrayList<String>(10);
  
  private URLClient client;
  
  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      
      String q = s.toString();
      // bail if the query is less than the minimum query length
      if (q.length() < minimumQueryLength) {
        // empty query with a default query: show the cached default results, if any
        if ((q.length() == 0) && (defaultQuery != null)) {
          SearchResult r = resultCache.get(defaultQuery);
          if (r != null) {
            requests.clear();
            // Bumping the number makes any reply still in flight compare lower than
            // displaySequenceNumber, so it is cached but not drawn over the default results.
            querySequenceNumber++;
            renderSearchResult(querySequenceNumber, r);
          }
        }
        return;
      }
      
      // Every query of at least the minimum length gets a new number, even when it is answered
      // from the cache. For example, with the default minimum of 3, typing "a" and "ab" does
      // nothing, and "abc" gets number 2 because the counter starts at 1.
      querySequenceNumber++;
      // check if we've cached the result
      SearchResult r = resultCache.get(q);
      Log.v(TAG, "Looking up [" + q + "]");
      if (r != null) {
        requests.clear();
        Log.v(TAG, "Retrieving results for [" + q + "] from cache.");
        renderSearchResult(querySequenceNumber, r);
      } else {
        SearchRequest s2 = new SearchRequest(q, querySequenceNumber);
        // If "abc" is in flight and the user types "abcd" and then "abcde", both land here and in
        // skips. When "abc" returns, startQuerying sends "abcde" with skipped ["abcd"].
        requests.add(0, s2);
        if (!querying) {
          startQuerying();
        } else {
          // cache this as a skip
          skips.add(q);
        }
      }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      
    }
  };
  
  private static final int MSG_QUERY = 1;
  private static final int MSG_QUERY_RESULTS = 2;
  /**
   * The handler is bound to the looper of the thread that builds the view, so results from the
   * executor thread are applied on that thread.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MSG_QUERY_RESULTS:
        // obj is null when the request threw. The queue still advances below, so one failure does
        // not stall later queries.
        if (msg.obj != null) {
          SearchResult sr = (SearchResult) msg.obj;
          // Results are cached even when they are not drawn, so that typing the same text again is
          // served without a request.
          resultCache.put(sr.query, sr);
          Log.v(TAG, "Caching ["+sr.query+"] => ["+resultCache.get(sr.query)+"]");
          // update the adapter; use the sequence ID to debounce
          // this isn't guaranteed, but in the average case we're fine.
          if (displaySequenceNumber < msg.arg1) {
            renderSearchResult(msg.arg1, sr);
          }
        }
        // requeue
        if (!requests.isEmpty()) {
          // Sends the newest pending request. Older pending ones are dropped there and are only
          // reported through skips.
          startQuerying();
        } else {
          querying = false;
          progress.setVisibility(View.GONE);
        }
        break;
      }
    }
  };
  public CysatoHelpDeskSearchView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    setup(attrs);
  }

  public CysatoHelpDeskSearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(attrs);
  }

  public CysatoHelpDeskSearchView(Context context) {
    super(context);
    setup(null);
  }
  
  /**
   * Order matters here: applySettings must set hint before buildLayout reads it. In the layout
   * editor setup stops after the views are built, so no listener, executor, adapter or cache is
   * created.
   */
  private void setup(AttributeSet attrs) {
    
    // A random id made for each view instance and sent with every request as the series header.
    series = UUID.randomUUID().toString();
    deviceId = null;
    userId = null;
    StringBuilder platform = new StringBuilder(1024);
    platform.append("Android Cysato 1.1; ");
    platform.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL).append(");");
    platform.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
    platform.append(";Device: ").append(android.os.Build.DEVICE);
    platform.append("; Model: ").append(android.os.Build.MODEL);
    platform.append(" (").append(android.os.Build.PRODUCT).append(")");
    client = new URLClient(platform.toString());
    // application label
    platformapp = this.getContext().getPackageManager().getApplicationLabel(this.getContext().getApplicationInfo()).toString();
    try {
      PackageInfo pInfo = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), 0);
      platformappversion = String.valueOf(pInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      // shouldn't happen
      platformappversion= null;
    }
    
    // readstyles
    applySettings(attrs);
    
    buildLayout();
    
        // do nothing if we're in the layout editor
    if (isInEditMode()) {
      return;
    }
    
    input = (EditText) findViewById(INPUT_ID);
    if (input != null) {
      input.addTextChangedListener(textWatcher);
    }
    progress = (ProgressBar) findViewById(PROGRESS_ID);
    list = (ListView) findViewById(android.R.id.list);
    
    inputBar = (RelativeLayout) findViewById(INPUT_BAR_ID);
    
    // One thread, so requests run one after another in the order they are submitted.
    exec = Executors.newFixedThreadPool(1);
    
    
    adapter = new ResultsAdapter(getContext(), android.R.layout.simple_list_item_2);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);
    
    // Capacity is counted in the SearchResult.size units estimated in SearchRequest.run (100 plus
    // the characters of each row), not in entries.
    resultCache = new LruCache<String, SearchResult>(1024 * 1024) {
      @Override
      protected int sizeOf(String key, SearchResult value) {
        return value.size;
      }
    };
    
  }
  
  /**
   * Runs at most once per view. It queues the default query without bumping the sequence number,
   * and its result is cached under the default text, which afterTextChanged reads back when the
   * field is emptied.
   */
  private void processDefaultQuery() {
    if (processedDefault) return;
    processedDefault = true;
    if (defaultQuery != null) {
      SearchRequest s2 = new SearchRequest(defaultQuery, querySequenceNumber);
      s2.isDefault = true;
      requests.add(0, s2);
      if (!querying) {
        startQuerying();
      }
    }
  }
  
  /**
   * Starts from a fixed hint and replaces it with android:hint from the XML attributes only when
   * that attribute resolves to a string value.
   */
  private void applySettings(AttributeSet attrs) {
    hint = "How can we help?";
    if (attrs == null) {
      return;
    }
    TypedArray a=getContext().obtainStyledAttributes(attrs,
        new int[] { android.R.attr.hint });
    TypedValue val = new TypedValue();
    a.getValue(0, val);
    a.recycle();
    if (val.type == TypedValue.TYPE_STRING) {
      hint = val.string.toString();
    }
  }
  
  // generate the layout
  
  protected void buildLayout() {
    // relative layout as default.
    RelativeLayout inputBar = new RelativeLayout(this.getContext());
    // This local shadows the inputBar field. The field and the other view fields are filled in
    // setup by findViewById using these fixed ids.
    inputBar.setId(INPUT_BAR_ID);
    inputBar.setBackgroundResource(android.R.drawable.title_bar);
    inputBar.setPadding(0, 0, 0, 0);
    
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule(ALIGN_PARENT_LEFT);
    params.addRule(ALIGN_PARENT_RIGHT);
    params.addRule(ALIGN_PARENT_TOP);
    this.addView(inputBar, params);
    
    EditText t = new EditText(this.getContext());
    t.setId(INPUT_ID);
    t.setMaxLines(1);
    t.setHint(hint);
    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule(ALIGN_PARENT_TOP);
    params.addRule(ALIGN_PARENT_LEFT);
    params.addRule(ALIGN_PARENT_RIGHT);
    params.setMargins(5,5,5,5);
    inputBar.addView(t, params);
    
    progress = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleSmall);
    progress.setId(PROGRESS_ID);
    progress.setVisibility(View.GONE);
    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The spinner is placed inside the bar against the right edge of the input, so it overlays the
    // end of the text field.
    params.addRule(ALIGN_RIGHT, INPUT_ID);
    params.addRule(CENTER_VERTICAL);
    params.setMargins(0,0,10,0);
    inputBar.addView(progress, params);
    
    ListView list = new ListView(this.getContext());
    list.setId(android.R.id.list);
    list.setBackgroundColor(Color.WHITE);
    list.setCacheColorHint(Color.WHITE);
    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.addRule(ALIGN_PARENT_BOTTOM);
    params.addRule(ALIGN_PARENT_LEFT);
    params.addRule(ALIGN_PARENT_RIGHT);
    // The list fills the space from below the bar down to the bottom of this view.
    params.addRule(BELOW, INPUT_BAR_ID);
    params.setMargins(5,0,5,0);
    params.alignWithParent=true;
    this.addView(list, params);
  }
  
  public EditText getInputField() {
    return input;
  }
  
  public void setUser(String s) {
    userId = s;
  }
  
  /**
   * Replaces the whole adapter contents with the result rows and records seqno as the number on
   * screen, which the handler then compares against.
   */
  void renderSearchResult(int seqno, SearchResult sr) {
    adapter.clear();
    for (int i = 0; i < sr.results.length; i++) {
      adapter.add(sr.results[i]);
    }
    displaySequenceNumber = seqno;
    adapter.notifyDataSetChanged();
  }

  /**
   * Requires at least one pending request. It takes the newest, drops the rest, and attaches the
   * skipped queries other than the one being sent.
   */
  void startQuerying() {
    SearchRequest nt = requests.remove(0);
    requests.clear();
    querying = true;
    // add in skips.
    if (skips.size() > 0) {
      nt.setSkipped(getSkipped(skips, nt.getQuery()));
      skips.clear();
    }
    exec.execute(nt);
    // The spinner stays visible until the handler finds no pending requests.
    progress.setVisibility(View.VISIBLE);
  }

  private static String formatMillis(long time, boolean millis) {
    StringBuilder sb = new StringBuilder(12);
    if (time < 0) {
      sb.append('-');
      time = Math.abs(time);
    }
    long h = time / (60*60*1000);
    if (h > 0) {
      String v = "0"+h;
      sb.append((v.length() > 2) ? v.substring(1) : v);
      sb.append(":");
    }
    String v = "0"+((time % (60*60*1000)) / (60*1000));
    sb.append(v.substring(v.length() - 2)).append(":");
    v = "0"+((time % (60*1000)) / 1000);
    sb.append(v.substring(v.length() - 2));
    if (millis) {
      sb.append(".");
      v = "00"+(time % 1000);
      sb.append(v.substring(v.length() - 3));
    }
    return sb.toString();
  }
  
  /**
   * Rejects null or blank ids. The device id is loaded only once per view, from storage opened for
   * the first accepted appId; on the first run it is generated, saved under a fixed key and reused
   * afterwards. The store is closed even if a read or write throws.
   */
  public boolean setAppId(String s) {
    if ((s == null) || ("".equals(s.trim()))) return false;
    appId = s;
    
    if (deviceId == null) {
      // let's do some DB stuff
      DbAdapter d = new DbAdapter(getContext(), appId);
      try {
        d.open();
        // fetch the deviceId
        deviceId = d.getProperty("com.cysato.android.KEY_DEVICEID");
        if (deviceId == null) {
          deviceId = java.util.UUID.randomUUID().toString();
          d.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
        }
      } finally {
        d.close();
      }
    }
    return true;
  }

  /**
   * Only the first call queues a request, because of processedDefault; later calls change only the
   * text used for the cache lookup on an empty field.
   */
  public void setDefaultQuery(String s) {
    defaultQuery = s;
    processDefaultQuery();
  }

  /**
   * The value is trimmed; a null or empty context is left out of the request payload.
   */
  public boolean setContext(String s) {
    context = s;
    if (context != null) {
      context = context.trim();
    }
    return true;
  }

  /**
   * Values below 1 are refused and leave the current minimum as it is.
   */
  public boolean setMinimumQueryLength(int len) {
    if (len >= 1) {
      minimumQueryLength = len;
      return true;
    } else {
      return false;
    }
  }
  
  public boolean setUserID(String uid) {
    if ((uid == null) || ("".equals(uid.trim()))) return false;
    return true;
  }
  
  /**
   * A listener that returns true consumes the tap; otherwise the row is shown in the article
   * activity, with the body under EXTRA_STREAM, the id under EXTRA_UID and the row url under the
   * "baseurl" extra.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    SearchResultRow r = (SearchResultRow) adapter.getItem(position);
    if ((mSelectionListener == null) || (!mSelectionListener.onSelect(r.id, r.title, r.url, r.body))) {
      Intent intent = new Intent(getContext(), CysatoHelpDeskArticleViewActivity.class);
      intent.putExtra(Intent.EXTRA_TITLE, r.title);
      intent.putExtra(Intent.EXTRA_STREAM, r.body);
      intent.putExtra(Intent.EXTRA_UID, r.id);
      intent.putExtra("baseurl", r.url);
      // add in any useful information.
      intent.putExtra("com.cysato.android.KEY_APPID", appId);
      getContext().startActivity(intent);
    }
  }
  
  public void setSelectionListener(SelectionListener sl) {
    mSelectionListener = sl;
  }
  
  /**
   * Shutting down stops new requests from being accepted, and removing the messages drops any
   * results already posted but not yet handled.
   */
  public void destroy() {
    this.exec.shutdown();
    this.mHandler.removeMessages(MSG_QUERY);
    this.mHandler.removeMessages(MSG_QUERY_RESULTS);
  }
  
  /**
   * limit and offset stay at -1 unless set, and in that case neither is sent.
   */
  class SearchRequest implements Runnable {
    String query;
    int sequenceNumber;
    String skipped;
    boolean isDefault;
    int limit; int offset;
    
    SearchRequest(String q, int sq) {
      this.query = q;
      this.sequenceNumber = sq;
      this.skipped = null;
      this.isDefault = false;
      this.limit = -1;
      this.offset = -1;
    }
    
    String getQuery() { return query; }
    
    void setSkipped(String s) { skipped = s; }
    
    /**
     * Runs on the executor thread. It reads appId, context, deviceId and userId from the view at
     * the time it runs, not when it was queued.
     */
    public void run() {
      Message msg = Message.obtain();
      msg.what = MSG_QUERY_RESULTS;
      msg.arg1 = sequenceNumber;
      // query the search service.
            
      try {
        StringBuilder payload = new StringBuilder(300);
        payload.append("app=").append(URLEncoder.encode(appId));
        payload.append("&query=").append(URLEncoder.encode(query));
        if ((context != null) && (!"".equals(context))) {
          payload.append("&context=").append(URLEncoder.encode(context));
        }
        if (skipped != null) {
          payload.append("&skipped=").append(URLEncoder.encode(skipped));
        }
        // Paging is sent only when both values are set.
        if ((limit != -1) && (offset != -1)) {
          payload.append("&limit=").append(String.valueOf(limit));
          payload.append("&offset=").append(String.valueOf(offset));
        }
        HashMap<String, String> headers = new HashMap<String, String>(10);
        headers.put("X-Cysato-Platform-Version", "Android 2.0");
        headers.put("X-Cysato-Series-ID", series);
        headers.put("X-Cysato-Sequence-ID",  String.valueOf(sequenceNumber));
        if (isDefault) {
          headers.put("X-Cysato-Default-Query", "1");
        }
        if (deviceId != null) {
          headers.put("X-Cysato-Device-ID", deviceId);
        }
        if (userId != null) {
          headers.put("X-Cysato-User-ID", userId);
        }
        headers.put("X-Cysato-App-Name", platformapp);
        if (platformappversion != null) {
          headers.put("X-Cysato-App-Version", platformappversion);
        }
        headers.put("X-Cysato-Device-Info", CysatoCore.getDeviceInfo());
        String response = client.executePost("https://api.vendor.example/lightningdesk/search", payload.toString(), headers);
        // The response must be an object with a "suggestions" array; each entry has a "value"
        // title and a "data" object with id, url, body, baseurl and plain strings.
        JSONObject root = (JSONObject) new JSONTokener(response).nextValue();
        // turn into an array;
        JSONArray jr = root.getJSONArray("suggestions");
        // size starts at 100 and adds each row's character counts. For example, one row with a
        // 3-character id, a 10-character title, a 20-character url and a 200-character body gives
        // 333.
        SearchResultRow[] res = new SearchResultRow[jr.length()]; int size = 100;
        if (res.length > 0) {
          for (int i = 0; i < res.length; i++) {
            JSONObject ai = jr.getJSONObject(i);
            JSONObject aid = ai.getJSONObject("data");
            SearchResultRow v = new SearchResultRow();
            res[i] = v;
            v.id = aid.getString("id");
            v.title = ai.getString("value");
            v.url = aid.getString("url");
            v.body = aid.getString("body");
            v.baseurl = aid.getString("baseurl");
            v.plain = aid.getString("plain");
            // Title and body are HTML, converted here to styled text that the adapter shows
            // directly.
            v.header = Html.fromHtml(v.title);
            v.snippet = Html.fromHtml(v.body);
            // compute size
            size = size + v.id.length() + v.title.length() + v.url.length() + v.body.length();
          }
        }
        msg.obj = new SearchResult(size, res, this.query);
      } catch (Exception e) {
        // do nothing - the message goes out without a result so there's no error
      }
      // Always posted, with or without a result, so the handler can clear querying or send the
      // next request; arg1 carries the sequence number used to keep out stale results.
      CysatoHelpDeskSearchView.this.mHandler.sendMessageDelayed(msg, 1);
    }
  }
  
  public RelativeLayout getInputBar() {
    return inputBar;
  }
  
  /**
   * Subclasses that return true here get renderResult called for each row instead of the default
   * title and snippet fill.
   */
  protected boolean willRenderResult() { return false; }
  protected void renderResult(View v, SearchResultRow res) { }
  
  /**
   * Default row: the built-in two-line item, with the title cut to one line and the snippet to
   * two, both ending in an ellipsis; subclasses may override it to supply their own row view.
   */
  protected View getResultLayout() {
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(android.R.layout.simple_list_item_2, null);
    
    TextView title = (TextView) v.findViewById(android.R.id.text1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setMaxLines(1);
    
    TextView snippet = (TextView) v.findViewById(android.R.id.text2);
    snippet.setEllipsize(TextUtils.TruncateAt.END);
    snippet.setMaxLines(2);
    
    return v;
  }
  
  class ResultsAdapter extends ArrayAdapter<SearchResultRow> {
    
    Context context;
    long lastTime;
    
    ResultsAdapter(Context c, int rowId) {
      super(c, rowId);
      this.context = c;
    }

    /**
     * Reuses the recycled view when there is one and builds a new one only when it is null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = CysatoHelpDeskSearchView.this.getResultLayout();
      }
      SearchResultRow msg = this.getItem(position);
      if (CysatoHelpDeskSearchView.this.willRenderResult()) {
        CysatoHelpDeskSearchView.this.renderResult(view, msg);
      } else {
        // render the default text view.
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView snippet = (TextView) view.findViewById(android.R.id.text2);
        title.setText(msg.header);
        snippet.setText(msg.snippet);
      }
      return view;
    }
  }
  
  class SearchResult {
    /**
     * Estimated weight of this result in the LRU cache, computed in SearchRequest.run.
     */
    int size;
    
    String query;
    
    SearchResultRow[] results;
    
    SearchResult(int size, SearchResultRow[] results, String query) {
      this.query = query;
      this.results = results;
      this.size = size;
    }
  }
  
  /**
   * Builds a JSON array of the skipped queries, leaving out every entry equal to the query being
   * sent. Other duplicates are kept, and an empty input gives "[]".
   */
  private static String getSkipped(ArrayList<String> skipped, String curquery) {
    int len = skipped.size(); JSONArray ja = new JSONArray();
    for (int i = 0; i < len; i++) {
      String s = skipped.get(i);
      if (!s.equals(curquery)) {
        ja.put(s);
      }
    }
    return ja.toString();
  }
  
  /**
   * Called on row taps before the default article activity; see onItemClick for how the return
   * value is used.
   */
  public interface SelectionListener {
    // return true if handled, false otherwise
    public boolean onSelect(String id, String title, String url, String body);
  }


  
  /**
   * header and snippet are the display forms of title and body, built once when the response is
   * parsed.
   */
  public class SearchResultRow {
    String id;
    String title;
    String body;
    String url;
    String baseurl;
    String plain;
    Spanned header;
    Spanned snippet;
    SearchResultRow() { }
    
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getContent() { return body; }
    public String getURL() { return url; }
    public String getBaseURL() { return baseurl; }
  }
  
  public interface ErrorListener {
    public void onSearchRequestFailed();
  }
  
}

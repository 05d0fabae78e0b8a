/*
 * Keeps an on-disk cache of help articles for one app under a fixed subfolder of the context's
 * cache directory. run() posts a search query to a server, adding the timestamp saved in the app's
 * index.json as "since" when that file exists. It merges each returned suggestion into that index
 * under its data id, writes each article through saveArticle, and then fetches the attachment
 * files saveArticle returns using fetchImage. saveArticle writes a folder per article with its own
 * index.json and reconciles its attachments against the previous copy, and updateArticleCache
 * reuses it to refresh one already-cached article when a newer version arrives. isInside checks
 * every path built from article ids or attachment names, and the caller's info map carries the
 * sequence counter and last timestamp from one run to the next.
 */
package com.cysato.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs one cache refresh per run() call, and the images list keeps what it collects for the life
 * of the instance.
 */
class ArticleCacheUpdater implements Runnable {
    private Context context;
    private String app;
    /**
     * Shared with the caller and changed in place: run() reads "query", "series" and "sequence",
     * then writes back "sequence" and "timestamp".
     */
    private HashMap<String, Object> info;
    private URLClient client;
    /**
     * Each entry is {absolute output path, attachment URL relative to resourceurl}, as built by
     * saveArticle and used by fetchImage.
     */
    private ArrayList<String[]> images;
    /**
     * Read from the property store first; a new random UUID is created and saved only when no
     * value is stored there.
     */
    private String deviceId;
    private String platformapp;
    private String platformappversion;

    ArticleCacheUpdater(Context context, String app, HashMap<String, Object> info) {
        this.app = app;
        this.context = context;
        this.info = info;
        this.client = getURLClient();
        this.images = new ArrayList<String[]>(200);
        DbAdapter mDbHelper = new DbAdapter(context, app);
        // Any store failure is swallowed, so deviceId may stay null, and run() then leaves out the
        // device header.
        try {
            mDbHelper.open();
            this.deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
            if (this.deviceId == null) {
                this.deviceId = UUID.randomUUID().toString();
                mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", this.deviceId);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Closes the helper in finally so the store is released on both paths.
            mDbHelper.close();
        }
        PackageManager pm = context.getPackageManager();
        this.platformapp = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // The numeric versionCode is sent as text; if the package lookup fails the field is
            // null and run() leaves out the version header.
            this.platformappversion = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            this.platformappversion = null;
        }

    }

    /**
     * Builds the folder path <cache>/<subfolder>/<app>; mkdir is not recursive, so the parent
     * folder is created first.
     */
    public void run() {
        File f = new File(context.getCacheDir(), "Cysato");
        if (!f.exists()) {
            f.mkdir();
        }
        File appCacheFolder = new File(f, this.app);
        if (!appCacheFolder.exists()) {
            appCacheFolder.mkdir();
        }
        File cacheFile = new File(appCacheFolder, "index.json");

        JSONObject archive = null;
        JSONObject rows;
        JSONObject row;
        String data, timestamp, resourceurl;
        JSONArray suggestions;
        int cnt;
        ArrayList<String[]> downloads;
        // This lookup runs outside the try, so a missing "query" key throws out of run() instead
        // of being logged.
        String query = this.info.get("query").toString();
        try {
            StringBuilder sb = new StringBuilder(300);
            sb.append("all=true&app=").append(URLEncoder.encode(this.app));
            sb.append("&query=").append(URLEncoder.encode(query));
            sb.append("&context=").append(URLEncoder.encode("internal:cacheupdate"));
            if (cacheFile.exists()) {
                data = getFileContentsAsString(cacheFile);
                if (data != null) {
                    // load the existing archive and only ask for newer articles
                    archive = (JSONObject) (new JSONTokener(data).nextValue());
                    // Without a stored timestamp no "since" is sent and the server is asked for
                    // the full list again.
                    if (archive.has("timestamp")) {
                        sb.append("&since=").append(URLEncoder.encode(archive.getString("timestamp")));
                    }
                }
            }
            final HashMap<String, String> hdrs = new HashMap<String, String>(10);
            hdrs.put("X-Cysato-Platform-Version", "Android 2.5.0");
            hdrs.put("X-Cysato-Series-ID", this.info.get("series").toString());
            // The counter goes up before the request and is stored back at once: an absent key
            // gives 1, the next run sends 2, even when a request fails.
            int sequenceNumber = 0;
            if (this.info.containsKey("sequence")) {
                sequenceNumber = (Integer) this.info.get("sequence");
            }
            sequenceNumber++;
            this.info.put("sequence", sequenceNumber);
            hdrs.put("X-Cysato-Sequence-ID", String.valueOf(sequenceNumber));
            if (this.deviceId != null) {
                hdrs.put("X-Cysato-Device-ID", this.deviceId);
            }
            hdrs.put("X-Cysato-App-Name", this.platformapp);
            if (this.platformappversion != null) {
                hdrs.put("X-Cysato-App-Version", this.platformappversion);
            }
            hdrs.put("X-Cysato-Device-Info", CysatoCore.getDeviceInfo());

            // call the API
            String res = this.client.executePost(CysatoCoreService.serverURL("https://api.cysato.com/lightningdesk/search"), sb.toString(), hdrs);
            // The response must have timestamp, resourceurl and suggestions; if any is missing a
            // JSONException ends the run before anything is written.
            JSONObject articlelist = (JSONObject) (new JSONTokener(res).nextValue());
            timestamp = articlelist.getString("timestamp");
            resourceurl = articlelist.getString("resourceurl");
            suggestions = articlelist.getJSONArray("suggestions");
            cnt = suggestions.length();


            // resourceurl and query are stored only when the index is first made; an existing
            // index keeps its original values.
            if (archive == null) {
                archive = new JSONObject();
                rows = new JSONObject();
                archive.put("articles", rows);
                archive.put("resourceurl", resourceurl);
                archive.put("query", query);
            } else {
                rows = archive.getJSONObject("articles");
            }

            if (cnt > 0) {
                for (int i = 0; i < cnt; i++) {
                    row = suggestions.getJSONObject(i);
                    // A throw from saveArticle stops the loop, and the index and timestamp are not
                    // saved for this run.
                    downloads = saveArticle(app, row, appCacheFolder, resourceurl);
                    if (downloads != null && downloads.size() > 0) {
                        this.images.addAll(downloads);
                    }
                    // save the row
                    row.put("timestamp", timestamp);
                    // Rows are keyed by data.id and stamped with the response timestamp, so a
                    // returning article replaces its older row.
                    rows.put(row.getJSONObject("data").getString("id"), row);
                }
            }
            // Downloads start only after every article is saved; one failed fetch skips the rest
            // and the index write, so the next run asks again from the old timestamp.
            if (this.images.size() > 0) {
                cnt = this.images.size();
                for (int i = 0; i < cnt; i++) {
                    fetchImage(this.client, this.images.get(i), resourceurl);
                }
            }
            // handle the offline index
            File offlineIndex = new File(appCacheFolder, "offlineindex.html");
            // The offline page is replaced when the response includes one, and removed when it
            // does not.
            if (articlelist.has("offlineindex")) {
                saveStringToFile(articlelist.getString("offlineindex"), offlineIndex);
            } else if (offlineIndex.exists()) {
                offlineIndex.delete();
            }

            // now write the index out to file
            this.info.put("timestamp", timestamp);
            archive.put("timestamp", timestamp);
            saveStringToFile(archive.toString(), cacheFile);
        } catch (Exception e) {
            Log.e("Cysato.ArticleCacheUpdater", "Exception caching articles for " + this.app + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sizes a char buffer to the file length and fills it in one read call; the result is never
     * null, and a missing file throws IOException.
     */
    static String getFileContentsAsString(File f) throws IOException {
        final char[] data = new char[(int) f.length()];
        BufferedReader br = new BufferedReader(new FileReader(f));
        br.read(data);
        br.close();
        return new String(data);
    }

    /**
     * FileWriter replaces any existing contents of the target.
     */
    static void saveStringToFile(String contents, File target) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(target));
        bw.write(contents);
        bw.close();
    }

    /**
     * Fetches resourceurl plus the relative URL in imageInfo[1] and streams it into the path in
     * imageInfo[0].
     */
    static void fetchImage(URLClient client, String[] imageInfo, String resourceurl) throws IOException {
        File outputFile = new File(imageInfo[0]);
        String url = imageInfo[1];
        InputStream is = client.executeGetForStream(resourceurl + url);
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
        byte[] buf = new byte[4096];
        int len;
        boolean done = false;
        try {
            // copy over length bytes
            while ((len = bis.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            bos.close();
            done = true;
        } finally {
            // A failed copy deletes the partial file so that saveArticle's exists check won't
            // treat it as already downloaded on a later run.
            if (!done) {
                outputFile.delete();
            }
        }
        bis.close();
    }

    static ArrayList<String[]> saveArticle(String app, JSONObject source, File appCacheFolder, String resourceurl) throws IOException, JSONException {
        int i, j;
        // get the data object
        final JSONObject details = source.getJSONObject("data");
        // pull the article id
        final String articleid = details.getString("id");
        // Rewrites a 32-character id in 8-4-4-4-12 form, e.g. "0123456789abcdef0123456789abcdef"
        // becomes "01234567-89ab-cdef-0123-456789abcdef"; a shorter id throws
        // StringIndexOutOfBoundsException.
        final String narticleid = String.format("%s-%s-%s-%s-%s", articleid.substring(0, 8), articleid.substring(8, 12),
                articleid.substring(12, 16), articleid.substring(16, 20), articleid.substring(20, 32));

        // create the cache folder for the article if it doesn't exist
        final File cacheFolder = new File(appCacheFolder, articleid);
        // Rejects ids whose folder would resolve outside the app folder, such as ones containing
        // "..".
        if (!isInside(appCacheFolder, cacheFolder)) {
            throw new IOException("Invalid article id: " + articleid);
        }
        if (!cacheFolder.exists()) {
            cacheFolder.mkdir();
        }
        // get the content and strip out the scoped internal resource URLs
        String content = details.has("body") ? details.getString("body") : details.getString("content");
        // try two different scoped resources -- the resourceurl followed by the plain article id
        String target;
        // With resourceurl R, the first match of src="Rhelpdesk/x/ID/p.png" gives the target
        // src="Rhelpdesk/x/ID/ (the id plus one more character), and replace turns every copy of
        // it into src=", leaving src="p.png" relative to baseurl.
        String resourcebase = "src=\"" + resourceurl + "helpdesk/";
        i = content.indexOf(resourcebase);
        if (i != -1) {
            j = content.indexOf(articleid, i + resourcebase.length());
            if (j != -1) {
                target = content.substring(i, j + articleid.length() + 1);
                content = content.replace(target, "src=\"");
            }
        }
        // followed by the hyphenated article id
        i = content.indexOf(resourcebase);
        if (i != -1) {
            j = content.indexOf(narticleid, i + resourcebase.length());
            if (j != -1) {
                target = content.substring(i, j + narticleid.length() + 1);
                content = content.replace(target, "src=\"");
            }
        }
        // The cleaned text is always stored under "content", even when it came from "body".
        details.put("content", content);
        // check if we have a title
        if (!details.has("title")) {
            // if not, use the reference value from the suggestion block
            details.put("title", source.getString("value"));
        }
        // calculate and set the base url
        String burl = cacheFolder.toURI().toString();
        // A trailing slash makes the relative src values above resolve inside the article folder.
        if (!burl.endsWith("/")) {
            burl += "/";
        }
        details.put("baseurl", burl);
        // "properties" is required; without it a JSONException is thrown after the folder is made
        // but before index.json is written.
        final JSONObject properties = details.getJSONObject("properties");
        // read old json array of the attachments
        final File cacheFile = new File(cacheFolder, "index.json");
        ArrayList<String> oldattachments = null;
        String data;
        JSONObject blob;
        JSONArray arr;
        // The previous attachment list is read before index.json is overwritten below, since it is
        // needed to find removed files.
        if (cacheFile.exists()) {
            data = getFileContentsAsString(cacheFile);
            if (data != null) {
                blob = (JSONObject) (new JSONTokener(data).nextValue());
                if (blob.has("data")) {
                    blob = blob.getJSONObject("data");
                    if (blob.has("properties")) {
                        blob = blob.getJSONObject("properties");
                        if (blob.has("attachments")) {
                            arr = blob.getJSONArray("attachments");
                            oldattachments = new ArrayList<String>(arr.length());
                            for (i = 0; i < arr.length(); i++) {
                                oldattachments.add(arr.getString(i));
                            }
                        }
                    }
                }
            }
        }

        // now write the data out to file
        saveStringToFile(source.toString(), cacheFile);

        // finally start downloading files
        ArrayList<String[]> downloads = null;
        // downloads stays null when there are no attachments or the array is empty.
        if (properties.has("attachments")) {
            arr = properties.getJSONArray("attachments");
            if (arr.length() > 0) {
                downloads = new ArrayList<String[]>(arr.length());
                String s;
                for (i = 0, j = arr.length(); i < j; i++) {
                    s = arr.getString(i);
                    // An attachment already recorded in the previous index and still present on
                    // disk is not downloaded again; removing it here leaves oldattachments holding
                    // the ones the server dropped, plus any missing locally (their delete is a no-op).
                    if (oldattachments != null && oldattachments.contains(s)
                            && new File(cacheFolder, s.substring(s.lastIndexOf('/') + 1, s.length())).exists()) {
                        oldattachments.remove(s);
                    } else {
                        // The local name is the part after the last '/', so two attachments with
                        // the same file name share one file.
                        File outputFile = new File(cacheFolder, s.substring(s.lastIndexOf('/') + 1, s.length()));
                        // Names that would resolve outside the article folder are silently
                        // skipped.
                        if (isInside(cacheFolder, outputFile)) {
                            downloads.add(new String[]{outputFile.getAbsolutePath(), s});
                        }
                    }
                }
            }
        }
        // if we have old attachments,  walk and delete the attachments that have subsequently gone missing from the server.
        if (oldattachments != null && oldattachments.size() > 0) {
            String s;
            for (i = 0, j = oldattachments.size(); i < j; i++) {
                s = oldattachments.get(i);
                File oldFile = new File(cacheFolder, s.substring(s.lastIndexOf('/') + 1, s.length()));
                if (isInside(cacheFolder, oldFile)) {
                    oldFile.delete();
                }
            }
        }
        // return the downloads;
        return downloads;
    }

    /**
     * Returns without doing anything unless the app folder, the article folder and its index.json
     * already exist, so it only refreshes articles that are already cached.
     */
    static void updateArticleCache(Context context, String appId, String article, JSONObject source) {
        ArrayList<String[]> images;
        URLClient cl;
        File f = new File(context.getCacheDir(), "Cysato");
        if (!f.exists()) {
            return;
        }
        File appCacheFolder = new File(f, appId);
        if (!appCacheFolder.exists()) {
            return;
        }
        File cacheFolder = new File(appCacheFolder, article);
        if (!cacheFolder.exists() || !isInside(appCacheFolder, cacheFolder)) {
            return;
        }
        File cacheFile = new File(cacheFolder, "index.json");
        if (!cacheFile.exists()) {
            return;
        }
        try {
            String data = getFileContentsAsString(cacheFile);
            if (data != null) {
                // check to see if the lastmodified or update time of the incoming source is greater than stored
                JSONObject archive = (JSONObject) (new JSONTokener(data).nextValue());
                JSONObject ndata = source.getJSONObject("data");
                JSONObject odata = archive.getJSONObject("data");
                // Uses "modified" when present and falls back to "created"; a time that is missing
                // in both throws, and the catch below ignores it.
                String ntime = ndata.has("modified") ? ndata.getString("modified") : ndata.getString("created");
                String otime = odata.has("modified") ? odata.getString("modified") : odata.getString("created");
                // Times are compared as strings in character order; an equal or older incoming
                // time leaves the cache unchanged.
                if (ntime.compareTo(otime) > 0) {
                    // The resource base comes from the incoming source here, not from a search
                    // response as in run().
                    String resourceurl = source.getString("resourceurl");
                    images = saveArticle(appId, source, appCacheFolder, resourceurl);
                    if (images != null && images.size() > 0) {
                        cl = getURLClient();
                        int cnt = images.size();
                        for (int i = 0; i < cnt; i++) {
                            fetchImage(cl, images.get(i), resourceurl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks; the added separator makes base "/c/app" reject
     * "/c/app2/x" and also reject base itself.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the client's user-agent text from the OS version, API level, device, model and
     * product fields of the running build.
     */
    static URLClient getURLClient() {
        StringBuilder ua = new StringBuilder(1024);
        final String plat = "Android Cysato 1.1; ";
        ua.append(plat);
        ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
        ua.append(Build.VERSION.INCREMENTAL).append(");");
        ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
        ua.append(";Device: ").append(Build.DEVICE);
        ua.append("; Model: ").append(Build.MODEL);
        ua.append(" (").append(Build.PRODUCT).append(")");
        return new URLClient(ua.toString());
    }
}

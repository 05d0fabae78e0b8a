package com.cysato.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uncaught exception handler that saves crash reports to a file and submits them
 * to the crash report server, then passes the exception on to the previous handler.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler,Runnable 
{
	/** logger **/
	private static final String TAG = "com.cysato.android.CrashReportHandler";
	/** application handler we bubble the exceptions up to **/
    private Thread.UncaughtExceptionHandler mDefaultUEH;
    /** application context we're attached to **/
    private Context mApp = null;
    /** the debug report that gets submitted 
     */
    private JSONObject debugReport;
    /** app id **/
    private String appId;
    /** device id **/
    private String deviceId;
    /** userinfo **/
    private JSONObject userData;
    private static final String REPORT_BASE_URI = "https://crashreports.example/crashreport/";
    private static final int MIN_VERSION = 1;
    private static final int MAX_VERSION = 1;

    /** constructor for the CrashReportHandler
     */
    public CrashReportHandler(Context ctx, String appid, String passedDeviceId, String passedUserEmail) {
        // grab the default handler
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        mApp = ctx;
        appId = appid;
        DbAdapter db = new DbAdapter(mApp, appId);
        db.open();
        loadDeviceInfo(db);
        db.close();

        userData = new JSONObject();
        try {
        	// Any failure here, including a missing package, stops the remaining puts, so userData
        	// keeps only the keys added before the failure.
        	userData.put("com.cysato.locale", mApp.getResources().getConfiguration().locale.getCountry());
            userData.put("com.cysato.model", Build.MODEL);
            userData.put("com.cysato.version", System.getProperty("os.version"));
            userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
            userData.put("com.cysato.api", Build.VERSION.SDK_INT);
            userData.put("com.cysato.devicename", Build.DEVICE);
            userData.put("com.cysato.product", Build.PRODUCT);
            if(passedDeviceId != null)
                userData.put("com.cysato.deviceid",passedDeviceId);
            if(passedUserEmail != null)
                userData.put("com.cysato.email",passedUserEmail);
            final String packageName = mApp.getPackageName();
            final PackageInfo packageInfo = mApp.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            userData.put("com.cysato.versionName", packageInfo.versionName);
            userData.put("com.cysato.versionCode", packageInfo.versionCode);
        } catch (Exception e) {}
    }

    @Override
    protected void finalize() throws Throwable {
        // restore the previous handler if we are still installed
        if(Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
            Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
        }
        super.finalize();
    }

    /**
     * called whenever an exception is uncaught.
     */
    public void uncaughtException(Thread t, Throwable e) 
    {
        // The report is saved and its upload thread started before the previous handler runs,
        // because that handler usually kills the process.
        submit(e);
        //Just call the original handler so we don't interfere with anything else
        if (mDefaultUEH != null) {
            mDefaultUEH.uncaughtException(t, e);
        }
    }

    /** allows for manual submission of exceptions. **/
    public void submit(Throwable e) {
        debugReport = getDebugReport(e);
        saveDebugReport(debugReport);
    }

    public JSONObject getDebugReport(Throwable e) 
    {
        // This object is created and then discarded; nothing uses it.
        new DecimalFormat("#0.");

        // attempt to dump the error into a JSON object
        final JSONObject debugJSON = new JSONObject();
        try {
            debugJSON.put("packageName", mApp.getPackageName());
            // the exception stuff
            debugJSON.put("exception", e.toString());
            debugJSON.put("exceptionname", e.getClass().getName());
            String msg = e.getMessage();
            // A placeholder keeps the key present, because putting a null value would remove it
            // from the JSON object.
            if(msg == null)
                msg = "{null}";
            debugJSON.put("exceptionmessage", msg);
            // store as an array of strings
            StackTraceElement[] trace = e.getStackTrace();
            JSONArray arr = new JSONArray();
            if(trace.length > 0) {
                for(int i=0;i<trace.length;i++)
                    arr.put(trace[i].toString());
            }    												
            debugJSON.put("exceptiontrace", arr);
            // Only the direct cause is recorded, not deeper causes in the chain.
            Throwable thr = e.getCause();
            if(thr != null) {
                // build a nested array
                arr = new JSONArray();
                debugJSON.put("cause", thr.toString());
                debugJSON.put("causename", thr.getClass().getName());
                msg = thr.getMessage();
                if(msg == null)
                    msg = "{null}";
                debugJSON.put("causemessage",msg);
                StackTraceElement[] trc = thr.getStackTrace();
                for(int i=0;i<trc.length;i++)
                    arr.put(trc[i].toString());
                debugJSON.put("causetrace", arr);
            }
            Date curDate = new Date();
            // Gives a readable local time, for example 2024.01.31_14.05.09_GMT; the numeric
            // timestamp beside it is epoch milliseconds.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");    		   
            debugJSON.put("date",fmt.format(curDate));
            debugJSON.put("timestamp",curDate.getTime());
            // the phone bits
            debugJSON.put("device", Build.FINGERPRINT);
            // read via reflection, the field may be missing on some platforms
            try {
                // MANUFACTURER is read by reflection so the report is still built when the field
                // is absent; any failure leaves the key out.
                debugJSON.put("make",Build.class.getField("MANUFACTURER").get(null));
            } catch(SecurityException ex) {
                // give up
            } catch (NoSuchFieldException ex) {
                // give up
            } catch (IllegalArgumentException ex) {
                // give up
            } catch (IllegalAccessException ex) {
                // give up
            }
            debugJSON.put("model", Build.MODEL);
            debugJSON.put("product", Build.PRODUCT);
        } catch (Exception ex) {
            // ignore, return what we have
        }
        // On a JSON error the partial object built so far is returned, never null.
        return debugJSON;
    }

    protected void saveDebugReport(JSONObject report) 
    {
        try {
            // The file is named after TAG and overwritten each time, so only the latest report is
            // kept until it is sent.
            FileOutputStream fOut =  mApp.openFileOutput(TAG,
                    Context.MODE_PRIVATE);
            fOut.write(report.toString().getBytes());
            fOut.close();
            // now run the submission code
            send(report, mApp.getFileStreamPath(TAG));
        } catch (IOException e) {
            // damn, we can't write, drop on the floor
        }    	
    }

    /** actually load and run the debug report **/
    public void loadDebugReport() 
    {
        // Reads the report left by an earlier run, for example after a crash, and submits it
        // again.
        File f = mApp.getFileStreamPath(TAG);
        if(!f.exists())
            return;
        String line = "";
        StringBuilder text = new StringBuilder(2048);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            while ((line = in.readLine()) != null) 
            {
                // readLine strips line breaks; this is harmless because JSONObject.toString writes
                // a single line.
                text.append(line);
            }
            in.close();
            Log.v(TAG, "-->["+text+"]");
            // A file holding a non-object JSON value throws ClassCastException here, which none of
            // these catches handle.
            debugReport = (JSONObject) new JSONTokener(text.toString()).nextValue();
            // immediately submit the crash report
            send(debugReport, f);
        } catch(JSONException jsonEx) {
            // screwed up parsing
        } catch (FileNotFoundException e) {
            // file vanished
        } catch (IOException e) {
            // read error
        }
    }

    /** this is the runner that runs this entire process 
     */
    public void run() 
    {
        loadDebugReport();
    }

    /** call this when we want to clear the debug report from memory manually **/
    public void done() {
        debugReport = null;
    }

    void loadDeviceInfo(DbAdapter db) {
        // The device id is generated once and persisted, so reports from one install share the
        // same id across runs.
        deviceId = db.getProperty("com.cysato.android.KEY_DEVICEID");
        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            db.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
        }
    }

    /** dumps JSON object to send and file to delete on successful send to spawned thread 
     */
    public void send(final JSONObject report, final File toDelete) {
        // build the HTTP post
        Thread t = new Thread(new Runnable() 
        {
            public void run() 
            {
                try {
                    StringBuilder formdata = new StringBuilder(2048);
                    // Every field is form-encoded with the platform default charset, which this
                    // URLEncoder overload uses.
                    formdata.append("appid=").append(URLEncoder.encode(appId));
                    formdata.append("&deviceid=").append(URLEncoder.encode(deviceId));
                    formdata.append("&platform=").append(URLEncoder.encode("android"));
                    formdata.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
                    formdata.append("&userdata=").append(URLEncoder.encode(userData.toString()));
                    formdata.append("&crashdata=").append(URLEncoder.encode(report.toString()));
                    StringBuilder ua = new StringBuilder(1024);
                    ua.append("Android Cysato 1.0; ");
                    ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
                    ua.append(Build.VERSION.INCREMENTAL).append(");");
                    ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
                    ua.append(";Device: ").append(Build.DEVICE);
                    ua.append("; Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
                    URLClient myClient = new URLClient(ua.toString());
                    // The report version is appended to the base URI, for example
                    // ".../crashreport/1".
                    String servResponse = myClient.executePost(CysatoCoreService.serverURL(REPORT_BASE_URI+MAX_VERSION),formdata.toString());
                    if(servResponse != null) {
                        JSONObject jo = (JSONObject) new JSONTokener(servResponse).nextValue();
                        if(jo.has("result")) {
                            // Any other reply, a null response or an exception leaves the file in
                            // place for a later retry.
                            if("ok".equals(jo.getString("result"))) {
                                toDelete.delete();
                            }
                        }
                    }
                } catch(Exception ex) {
                    Log.v(TAG, "Exception submitting report:" + ex.getMessage(), ex);
                }
            }             	
        });
        t.start();
    }
}

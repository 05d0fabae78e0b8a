/*
 * Gathers crash details and uploads them to a remote server, keeping a saved copy until the server
 * accepts it. The constructor reads a device id from DbAdapter, or creates and stores one, and
 * builds userData with device and app details. When a throwable reaches uncaughtException,
 * getDebugReport turns it into JSON and saveDebugReport writes it to a private file. Then send
 * posts it on a new thread, and the throwable is passed on to the handler that was the default
 * before. run() reloads a saved file and sends it again; the file is deleted only when the server
 * answers with result "ok".
 */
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
import java.lang.reflect.Field;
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
 * A class capable of sending uncaught runtime exceptions 
 *  back to a remote server for analysis. We'd appreciate it
 *  if you used this class to help us improve Cysato stability.
 * 
 *
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler, Runnable {

  private static final String TAG = "com.cysato.android.CrashReportHandler";

  private static final String REPORT_BASE_URI = "http://crashreports.example/crashreport/";
  /**
   * MAX_VERSION sets both the URL path and the user agent; with 1 the post goes to
   * ".../crashreport/1" and the agent starts "Android Cysato 1.0; ".
   */
  private static final int MIN_VERSION = 1, MAX_VERSION = 1;
  
  private Thread.UncaughtExceptionHandler mDefaultUEH;
  
  private Context mApp = null;
  private JSONObject debugReport;
  
  private String appId;
  private String deviceId;
    
  /**
   * Create a crash handler that sends crash reports
   *  back to Cysato's servers.
   *  
   * @param aApp The current application.
   */
  public CrashReportHandler(Context aApp, String appid, String deviceid, String email) {
    // Read before this instance can be registered, so it holds the earlier default handler, which
    // may be null; uncaughtException forwards to it.
    mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    mApp = aApp;
    appId = appid;
    // The database is opened only to read or create the device id and is closed at once.
    DbAdapter mDbHelper = new DbAdapter(mApp, appid);
    mDbHelper.open();
    loadDeviceInfo(mDbHelper);
    mDbHelper.close();
    // Built once here and read by every send thread. If a put fails partway, the keys added before
    // the failure stay and the rest are skipped.
    userData = new JSONObject();
    try {
      userData.put("com.cysato.locale", mApp.getResources().getConfiguration().locale.getCountry());
      userData.put("com.cysato.model", Build.MODEL);
      userData.put("com.cysato.version", System.getProperty("os.version"));
      userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
      userData.put("com.cysato.api", Build.VERSION.SDK_INT);
      userData.put("com.cysato.devicename", Build.DEVICE);
      userData.put("com.cysato.product", Build.PRODUCT);
      // The deviceid argument is stored only in userData; it is separate from the generated
      // deviceId field sent as a form parameter.
      if(deviceid != null) userData.put("com.cysato.deviceid", deviceid);
      if(email != null) userData.put("com.cysato.email", email);
      // find the package info ...
      String componentName = mApp.getPackageName();
      // A failed package lookup throws into the outer catch, so the two version keys are left out.
      PackageInfo pi = mApp.getPackageManager().getPackageInfo(componentName, PackageManager.GET_META_DATA);
      userData.put("com.cysato.versionName", pi.versionName);
      userData.put("com.cysato.versionCode", pi.versionCode);
    } catch(Exception eUserData) {
      // skip this ...
    }
  }  
  
  protected void finalize() throws Throwable {
    //
    // on destroy, reset the default
    //
    if(Thread.getDefaultUncaughtExceptionHandler().equals(this)) Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
    super.finalize();
  }
  
  /**
   * Save the crash information to the local file and send it,
   *  then pass the crash on to the previous handler.
   */
  public void uncaughtException(Thread t, Throwable e) {
    // The report is written before forwarding, because the earlier handler may end the process.
    // The upload thread may not finish, but the saved file lets run() retry later.
    submit(e);
    if(mDefaultUEH != null) mDefaultUEH.uncaughtException(t, e);
  }
  
  public void submit(Throwable e) {
    this.debugReport = getDebugReport(e);
    saveDebugReport(this.debugReport); 
  }
  
  public JSONObject getDebugReport(Throwable aException) {
    DecimalFormat theFormat = new DecimalFormat("#0.");
    JSONObject report = new JSONObject();
    try {
      report.put("packageName", mApp.getPackageName());
      report.put("exception", aException.toString());
      report.put("exceptionname", aException.getClass().getName());
      String s = aException.getMessage();
      // A missing message becomes "{null}", so "exceptionmessage" is always present when the
      // report builds without error.
      if(s == null) s = "{null}";
      report.put("exceptionmessage", s);
      StackTraceElement[] theStackTrace = aException.getStackTrace();
      JSONArray arr = new JSONArray();
      // An empty stack trace still yields an empty "exceptiontrace" array.
      if ( theStackTrace.length > 0 ) {
          for ( int i = 0; i < theStackTrace.length; i++ ) {
              arr.put(theStackTrace[i].toString());
          }
      }
      report.put("exceptiontrace", arr);
      // Only the direct cause is recorded; deeper causes in the chain are not walked.
      Throwable theCause = aException.getCause();
      if ( theCause != null ) {
          arr = new JSONArray();
          report.put("cause", theCause.toString());
          report.put("causename", theCause.getClass().getName());
          s = theCause.getMessage();
          if(s == null) s = "{null}";
          report.put("causemessage", s);
          theStackTrace = theCause.getStackTrace();
          for ( int i = 0; i < theStackTrace.length; i++ ) {
              arr.put(theStackTrace[i].toString());
          }
          report.put("causetrace", arr);
      }
      Date theDate = new Date();
      // The pattern gives year.month.day_hour.minute.second_zone; "timestamp" holds the same
      // moment in epoch milliseconds.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");
      report.put("date", sdf.format(theDate));
      report.put("timestamp", theDate.getTime());
      report.put("device", Build.FINGERPRINT);
      try {
          // MANUFACTURER is read by reflection; any lookup failure just omits "make".
          final Field theMfrField = Build.class.getField( "MANUFACTURER" );
          report.put("make", theMfrField.get(null));
      } catch ( final SecurityException e ) {
      } catch ( final NoSuchFieldException e ) {
      } catch ( final IllegalArgumentException e ) {
      } catch ( final IllegalAccessException e ) {
      }
      report.put("model", Build.MODEL);
      report.put("product", Build.PRODUCT);
    } catch(Exception e) {
      // capture any errors on save so as to not throw errors from our 
      // handler code
    }
    // Any JSON failure above is swallowed, so the returned report may be partly filled but is
    // never null.
    return report;
  }
  
  protected void saveDebugReport(JSONObject bugReport) {
    try {
        // MODE_PRIVATE overwrites the file, so only the newest report is kept; an older unsent one
        // is replaced.
        FileOutputStream theFile = mApp.openFileOutput("com.cysato.android.CrashReportHandler", Context.MODE_PRIVATE);
        theFile.write(bugReport.toString().getBytes());
        theFile.close();  
        // The send starts only after the file is closed, and the file is passed so the upload
        // thread can delete it once the server accepts the report. An IOException skips the send.
        send(bugReport, mApp.getFileStreamPath("com.cysato.android.CrashReportHandler"));
    } catch ( final IOException ioe ) {
    }
  }
  
  public void loadDebugReport() {
    File f = mApp.getFileStreamPath("com.cysato.android.CrashReportHandler");
    if(!f.exists()) return;
    String theLine = "";
    StringBuilder theTrace = new StringBuilder(2048); 
    try {
      // Lines are joined without newlines; JSONObject.toString writes a single line, so the saved
      // text parses unchanged.
      BufferedReader theReader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));        
      while ( ( theLine = theReader.readLine() ) != null ) {
        theTrace.append(theLine);
      }           
      theReader.close();      
      Log.v(TAG, "-->["+theTrace+"]");
      this.debugReport = ((JSONObject)new JSONTokener(theTrace.toString()).nextValue());
      // now try to send this up ...
      send(this.debugReport, f);
    } catch ( final JSONException jse ) {
    } catch ( final FileNotFoundException eFnf ) {
    } catch ( final IOException eIo ) {
    }
  }

  /**
   * Load and send any saved crash report.
   */
  public void run() {
    // Returns at once when no report file exists.
    loadDebugReport();
  }
  
  public void done() {
    this.debugReport = null;
  }

  void loadDeviceInfo(DbAdapter mDbHelper) {
    // A random UUID is made only when none is stored, then saved under KEY_DEVICEID, so later
    // launches reuse the same id.
    deviceId = mDbHelper.getProperty(KEY_DEVICEID);
    if(deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      mDbHelper.saveProperty(KEY_DEVICEID, deviceId);
    }
  }

  static final String KEY_DEVICEID = "com.cysato.android.KEY_DEVICEID";
  
  public void send(final JSONObject report, final File f) {
    (new Thread(new Runnable() {
      public void run() {
        try {
          StringBuilder sb = new StringBuilder(2048); 
          // The body is form-encoded name=value pairs; the one-argument URLEncoder.encode uses the
          // platform default charset.
          sb.append("appid=").append(URLEncoder.encode(appId));
          sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
          sb.append("&platform=").append(URLEncoder.encode("android"));
          sb.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
          sb.append("&userdata=").append(URLEncoder.encode(userData.toString()));
          sb.append("&crashdata=").append(URLEncoder.encode(report.toString()));
          StringBuilder ua = new StringBuilder(1024);
          ua.append("Android Cysato ").append(MAX_VERSION).append(".0; ");
          ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");
          ua.append("OS API Level: ").append(Build.VERSION.SDK_INT).append(";");
          ua.append("Device: ").append(Build.DEVICE).append("; Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
          URLClient client = new URLClient(ua.toString());
          String res = client.executePost("https://crashreports.example/crashreport/"+MAX_VERSION, sb.toString());
          if(res != null) {
            JSONObject detail = (JSONObject)(new JSONTokener(res)).nextValue();
            // Any reply other than a JSON object with result "ok" leaves the file in place, so the
            // next loadDebugReport sends it again.
            if(detail.has("result") && "ok".equals(detail.getString("result"))) {
              f.delete();
            }
          }
        } catch(Exception e) { Log.v(TAG, "Exception submitting report:"+e.getMessage(), e); }
      }
    })).start();
  }
  
  /**
   * Assigned in the constructor and read from the upload threads started by send.
   */
  private JSONObject userData;
  
}

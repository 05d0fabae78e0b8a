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
 * Installed as the default uncaught-exception handler and also run as a Runnable that resends a
 * report left over from an earlier session; the report file is named after TAG.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler, Runnable
{
	private static final String TAG = "com.cysato.android.CrashReportHandler";

	private static final String REPORT_BASE_URI="https://hc.crashreport.example/crashreport/";
	private static final int MIN_VERSION=1, MAX_VERSION=1;

	// first, we store a reference to the pre-existing error
	// handler, so we can hand exceptions on to it.
	private Thread.UncaughtExceptionHandler mDefaultUEH;
	// application context, used for the package details and the report file.
	private Context mApp = null;
	private String appId = null;
	private String deviceId = null;

	// the report is saved to a file until it is successfully submitted,
	// so if the submission fails, or the app crashes, it persists
	// to the next session.
	private JSONObject debugReport = null; // at any given time there may only be a single debug report,
	private JSONObject userData = null;

	/**
	 * Instantiates a new CrashReportHandler instance.
	 * 
     * @param  aApp    The parent Context.
	 */
	public CrashReportHandler(Context aApp, String appid, String deviceid, String email) 
	{
		// take a pointer to any pre-existing handler.
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		mApp = aApp;

		appId = appid;
		// The helper is opened only long enough to read or create the stored device id.
		DbAdapter mDbHelper = new DbAdapter(mApp, appid);
		mDbHelper.open();
		loadDeviceInfo(mDbHelper);
		mDbHelper.close();
		userData = new JSONObject();
		// Any failure here, including a missing package entry, is swallowed, so userData may hold
		// only the fields put before the failure.
		try
		{
			userData.put("com.cysato.locale", mApp.getResources().getConfiguration().locale.getCountry());
			userData.put("com.cysato.model", Build.MODEL);
			userData.put("com.cysato.version", System.getProperty("os.version"));
			userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
			userData.put("com.cysato.api", Build.VERSION.SDK_INT);
			userData.put("com.cysato.devicename", Build.DEVICE);
			userData.put("com.cysato.product", Build.PRODUCT);
			// Null device id or email is left out of userData rather than stored.
			if(deviceid != null)
				userData.put("com.cysato.deviceid", deviceid);
			if(email != null)
				userData.put("com.cysato.email", email);
			String componentName = mApp.getPackageName();
			// Get PackageInfo by calling PackageManager.getPackageInfo.
			PackageInfo pi = mApp.getPackageManager().getPackageInfo(componentName, PackageManager.GET_META_DATA);
			userData.put("com.cysato.versionName", pi.versionName);
			userData.put("com.cysato.versionCode", pi.versionCode);
		} catch(Exception e) {}
	}

	@Override
    protected void finalize() throws Throwable 
    {
		// clean up on GC. if we're still the default handler, revert to the
		// old handler.
		if (Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
			Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
		}
    	super.finalize();
    }

	public void uncaughtException(Thread t, Throwable e) 
	{
		// The report is saved and sent on the crashing thread before the earlier handler runs, so
		// a slow network delays the process exit.
		submit(e); // submit with the exception we were handed
		if (mDefaultUEH != null) {
			mDefaultUEH.uncaughtException(t, e); // @TODO --- should we do this?
		}
	}

	// this is suitable for tracing unexpected errors - in which case submit should 
	// be called with the Throwable of the exception in question, so that its
	// stack trace can be collected.
	public void submit(Throwable e)
	{
		// store the exception
		debugReport = getDebugReport(e);
		// Saving also tries to send, and the file is kept when sending fails, so the report
		// survives to the next session.
		saveDebugReport(debugReport);
	}

	public JSONObject getDebugReport(Throwable aException)
	{
    	// oFormatter is never used.
    	DecimalFormat oFormatter = new DecimalFormat( "#0." );
    	JSONObject report = new JSONObject();
    	try {
    		String exception, exceptionName, exceptionMessage;
        	
        	report.put("packageName", mApp.getPackageName());
    		exception			= aException.toString();
        	report.put("exception", exception);
    		exceptionName	= aException.getClass().getName();
        	report.put("exceptionname", exceptionName);
    		exceptionMessage	= aException.getMessage();
        	// A null message is recorded as the literal "{null}" so the field is always present.
        	if (exceptionMessage == null) exceptionMessage="{null}";
        	report.put("exceptionmessage", exceptionMessage);
        	// the stack trace! 
        	StackTraceElement[] theStackTrace = aException.getStackTrace();
        	JSONArray arr = new JSONArray();
        	// An empty stack trace still yields an empty "exceptiontrace" array, never a missing
        	// key.
        	if( theStackTrace.length > 0 )
        	{
        		for( int i = 0; i < theStackTrace.length; i++ )
        		{
        			arr.put(theStackTrace[ i ].toString());
        		}
        	}
        	report.put("exceptiontrace", arr);
        	// get the cause!
        	Throwable theCauseE = aException.getCause();
        	// Only the direct cause is recorded; deeper causes in the chain are not walked.
        	if( theCauseE != null )
        	{
        		arr = new JSONArray();
            	report.put("cause", theCauseE.toString());
            	report.put("causename", theCauseE.getClass().getName());
    		    exceptionMessage	= theCauseE.getMessage();
            	if (exceptionMessage == null) exceptionMessage="{null}";
            	report.put("causemessage", exceptionMessage);
            	theStackTrace = theCauseE.getStackTrace();
            	for( int i = 0; i < theStackTrace.length; i++ )
           		{
                	arr.put(theStackTrace[ i ].toString());
            	}
            	report.put("causetrace", arr);
        	}
    		// get the data...
        	Date theDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd_HH.mm.ss_zzz" );
            report.put("date", sdf.format(theDate));
            report.put("timestamp", theDate.getTime());
            report.put("device", Build.FINGERPRINT);
            // MANUFACTURER is read by reflection so that a missing field just leaves "make" out
            // instead of failing the report.
            try
            {
            	// get make
                Field           theMfrField = Build.class.getField( "MANUFACTURER" );
                report.put("make", theMfrField.get( null ));
            }
            catch( SecurityException eS )
            {
            }
            catch( NoSuchFieldException eNsf )
            {
            }
            catch( IllegalArgumentException eIae )
            {
            }
            catch( IllegalAccessException eIaf )
            {
            }
            report.put("model", Build.MODEL);
            report.put("product", Build.PRODUCT);
        	return report;
        } catch(Exception i) {}
        return report;
	}

    /**
     * Saves the report to file, then tries to submit it to the server; the
     * file is removed once the submission succeeds.
     */
    protected void saveDebugReport(JSONObject bugReport)
    {
    	try
    	{
    		// MODE_PRIVATE overwrites the file, so only the latest report is kept.
    		FileOutputStream theFile = mApp.openFileOutput(TAG, Context.MODE_PRIVATE);
        	theFile.write(bugReport.toString().getBytes());
        	theFile.close();
        	// The file is deleted only when send reports success.
        	if(send(bugReport))
        		mApp.getFileStreamPath(TAG).delete();
    	}
    	catch( IOException eIo )
    	{
    	}
    }

	public void loadDebugReport()
	{
		File		f			= mApp.getFileStreamPath(TAG);
		if( !f.exists() )
		{
			return;
		}
		String				theLine		= "";
		StringBuilder		theTrace	= new StringBuilder( 2048 );
		BufferedReader		theReader;
		try
		{
			theReader = new BufferedReader( new InputStreamReader( new FileInputStream( f ) ) );
			// readLine drops line breaks; this is harmless because JSON output from toString holds
			// no raw newlines.
			while( ( theLine = theReader.readLine() ) != null )
			{
				theTrace.append(theLine);
			}
			theReader.close();
			// A file that does not parse as a JSON object leaves the file in place and it is
			// retried on every later run.
			debugReport     = (JSONObject)((new JSONTokener(theTrace.toString())).nextValue());
			if(send(debugReport))
				f.delete();
		}
		catch( JSONException jse )
		{
		}
		catch( FileNotFoundException eFnf )
		{
		}
		catch( IOException eIo )
		{
		}
		return;
	}

	public void run()
	{
		this.loadDebugReport();
		return;
	}
	/**
	 * Clears only the in-memory report; a saved file is not touched.
	 */
	public void done()
	{
		debugReport = null;
	}

	void loadDeviceInfo(DbAdapter mDbHelper)
    {
    	deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
    	// A new random id is generated and stored only on first use, so the id stays stable across
    	// sessions.
    	if(deviceId == null)
    	{
    		deviceId = UUID.randomUUID().toString();
    		mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
    	}
    }

    public boolean send(JSONObject report)
    {
		try
		{

	    	StringBuilder qs = new StringBuilder(2048);
	    	// The form body is URL-encoded per field.
	    	qs.append("appid=").append(URLEncoder.encode(appId));
	    	qs.append("&deviceid=").append(URLEncoder.encode(deviceId));
	    	qs.append("&platform=").append(URLEncoder.encode("android"));
	    	qs.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
	    	qs.append("&userdata=").append(URLEncoder.encode(userData.toString()));
	    	qs.append("&crashdata=").append(URLEncoder.encode(report.toString()));
			StringBuilder ua = (new StringBuilder(1024)).append("Android Cysato 1.0; ");
			ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
			ua.append(Build.VERSION.INCREMENTAL).append(");");
			ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
			ua.append(";Device: ").append(Build.DEVICE);
			ua.append("; Model: ").append(Build.MODEL);
			ua.append(" (").append(Build.PRODUCT).append(")");

			URLClient client = new URLClient(ua.toString());
			// The endpoint path ends in MAX_VERSION, e.g. ".../crashreport/1".
			String res = client.executePost((new StringBuilder()).append(REPORT_BASE_URI).append(String.valueOf(MAX_VERSION)).toString(), qs.toString());
			if(res != null)
			{
				// now we have the results, parse
				JSONObject detail = (JSONObject)((new JSONTokener(res)).nextValue());
				// we should check for more errors.
				if(detail.has("result") && "ok".equals(detail.getString("result")))
				{
					return true;
				}
			}
			// Only a response whose result is "ok" counts as success; otherwise the saved file is
			// kept.
			return false;
		} catch(Exception e) { Log.v(TAG, (new StringBuilder()).append("Exception submitting report:").append(e.getMessage()).toString(), e); }
		return false;
    }

}

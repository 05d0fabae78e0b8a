/*
 * Runs one HTTP request to the SDK's API on a background thread and reports the outcome through a
 * CallBackListener. A constructor fixes the method (GET, POST, PUT or DELETE), the optional form
 * body and whether a progress dialog is shown. It also loads the auth header map from the
 * application and adds an X-GartaNia-Authorization entry built from the device id, the app
 * credentials and the stored token. execute takes a path that doInBackground appends to
 * GartaNiaApplication.apiUrl. The matching helper sends the request and returns the body, or turns
 * a failure into a ServerError, and onPostExecute hands either one to the listener. The device id
 * is static, created once and kept in default shared preferences.
 */
package co.gartania.sdk.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.utils.ServerError;

import com.parse.ParseInstallation;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;

public class NetworkTask extends AsyncTask<String, Void, Object> {

    private static final String TAG = NetworkTask.class.getSimpleName();

    private Context context;
    private RequestBody mRequestBody;
    private Map<String, String> headers;
    private ProgressDialog progress;
    private CallBackListener mCallbackListener;
    private boolean mShowProgress;
    
    private FileDownloadListener mFileDownloadListener;
    /**
     * Static and reassigned by every constructor. getUniqueID reads it, so each constructor sets
     * it before calling that method.
     */
    private static SharedPreferences prefs;
    /**
     * Cached for all instances once loaded or generated; null means it has not yet been read from
     * preferences.
     */
    private static String uniqueID = null;
    private String token;
    
    /**
     * Captured at construction, so a client swapped into GartaNiaApplication later is not used by
     * tasks that already exist.
     */
    private OkHttpClient client = GartaNiaApplication.client;
    
    public NetworkTask(Context context) {
        this.context = context;
        this.mShowProgress = false;
        this.mRequestBody = null;
        // This constructor defaults to GET and leaves mRequestBody null.
        requestMethod = GET;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs after prefs is set because it reads them, and before getGartaNiaHeaders because
        // that copies uniqueID into the authorization value.
        getUniqueID();
        // The application context must be a GartaNiaApplication, otherwise this cast throws.
        headers = ((GartaNiaApplication) context.getApplicationContext())
                .getAuthHeaders();
        // Null when no token has been stored yet.
        token = prefs.getString("token", null);
        // Headers must already be loaded when this runs, so that the GartaNia authorization entry is
        // added to the shared auth map.
        getGartaNiaHeaders();
        logHeaders();
    }

    public NetworkTask(Context context, int request) {
        this.context = context;
        this.mShowProgress = false;
        // An empty form body, so POST, PUT and DELETE all carry a body even when none is supplied.
        this.mRequestBody = new FormEncodingBuilder().build();
        this.requestMethod = request;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        getUniqueID();
        
        headers = ((GartaNiaApplication) context.getApplicationContext())
                .getAuthHeaders();
        token = prefs.getString("token", null);
        getGartaNiaHeaders();
        logHeaders();
    }
    public NetworkTask(Context context, RequestBody requestBody, int request) {
        this.context = context;
        this.mRequestBody = requestBody;
        this.mShowProgress = false;
        this.requestMethod = request;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        getUniqueID();
        
        headers = ((GartaNiaApplication) context.getApplicationContext())
                .getAuthHeaders();
        
        token = prefs.getString("token", null);
        getGartaNiaHeaders();
        logHeaders();
    }

    public NetworkTask(Context context, boolean showProgress, int request) {
        this.context = context;
        this.mShowProgress = showProgress;
        // This constructor leaves mRequestBody null, so a POST or PUT built this way sends an
        // empty form body.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        requestMethod = request;
        getUniqueID();
        headers = ((GartaNiaApplication) context.getApplicationContext())
                .getAuthHeaders();
        token = prefs.getString("token", null);
        getGartaNiaHeaders();
        logHeaders();
    }

    public NetworkTask(Context context, RequestBody requestBody, boolean showProgress, int request) {
        this.context = context;
        this.mRequestBody = requestBody;
        this.mShowProgress = showProgress;
        requestMethod = request;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        getUniqueID();
        headers = ((GartaNiaApplication) context.getApplicationContext())
                .getAuthHeaders();
        token = prefs.getString("token", null);
        getGartaNiaHeaders();
        logHeaders();
    }

    /**
     * onPostExecute calls this listener without a null check, so it must be set before the task
     * runs.
     */
    public void setCallbackListener(CallBackListener callback) {
        this.mCallbackListener = callback;
    }

    @Override
    protected void onPreExecute() {
        // Skips the dialog when no context is held, since ProgressDialog.show needs one.
        if (mShowProgress && context != null) {
            this.progress = ProgressDialog.show(context, "", "Loading...");
        }
    }
    
    /**
     * Sends a GET with every entry of the header map and returns the body text only for status
     * 200. Any other status, even another 2xx such as 204, is not returned as data.
     */
    private String getData(String url) throws ServerError {
       
        Request request = null;
        Request.Builder builder = new Request.Builder().url(url);
        //adding headers
        for (Map.Entry<String, String> entry : headers.entrySet()) {
           builder.addHeader(entry.getKey(), entry.getValue());
        }
       
       request = builder.build();
       try{
           Response response = client.newCall(request).execute();
           // isSuccessful only decides what is printed; the 200 check below decides the outcome.
           if (response.isSuccessful()) {
               System.out.println("Success");
           } else {
               System.out.println(response.message());
           }
           
           if(response.code() != 200){
               throw new ServerError(response.code(), response.body().string());
           }
           // string() consumes the body, so it is read once into a local before the body is
           // closed.
           String responseString = response.body().string();
           response.body().close();
           return responseString;
           
       } catch (UnknownHostException ue) {
           ue.printStackTrace();
           throw new ServerError(0);
       } catch (SocketTimeoutException ue) {
           ue.printStackTrace();
           throw new ServerError(1);
       } catch (Exception e) {
           e.printStackTrace();
           throw new ServerError(-1);
       }
   }
    
    private String postData(String url, RequestBody formBody) throws ServerError {
       
        Request request = null;
        Request.Builder builder = new Request.Builder().url(url);
        try {
            // Only this helper tolerates a null header map; with null it sends the request without
            // headers.
            if(headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                 }
            }
            // OkHttp requires a body for POST, so a null body is replaced by an empty form.
            builder.post(formBody != null ? formBody : new FormEncodingBuilder().build());

            request = builder.build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                System.out.println("Success");
            } else {
                System.out.println(response.message());
            }
            if(response.code() != 200){
                throw new ServerError(response.code(), response.body().string());
            }
            
            String responseString = response.body().string();
            response.body().close();
            return responseString;
        } catch (UnknownHostException ue) {
            ue.printStackTrace();
            throw new ServerError(0);
        } catch (SocketTimeoutException ue) {
            ue.printStackTrace();
            throw new ServerError(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerError(-1);
        }
    }
    
    private String deleteData(String url, RequestBody formBody) throws ServerError {
       
        Request request = null;
       Request.Builder builder = new Request.Builder().url(url);
       //adding headers
       for (Map.Entry<String, String> entry : headers.entrySet()) {
          builder.addHeader(entry.getKey(), entry.getValue());
       }
       // Unlike POST and PUT, the body is passed on unchanged, so it is null when the task was
       // built without one.
       builder.delete(formBody);
       request = builder.build();
       try{
        Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                System.out.println("Success");
            } else {
                System.out.println(response.message());
            }
            if(response.code() != 200){
                throw new ServerError(response.code(), response.body().string());
            }
            String responseString = response.body().string();
            response.body().close();
            return responseString;
        } catch (UnknownHostException ue) {
            ue.printStackTrace();
            throw new ServerError(0);
        } catch (SocketTimeoutException ue) {
            ue.printStackTrace();
            throw new ServerError(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerError(-1);
        }
   }
    
    private String putData(String url, RequestBody formBody) throws ServerError {
       
        Request request = null;
       Request.Builder builder = new Request.Builder().url(url);
       //adding headers
       for (Map.Entry<String, String> entry : headers.entrySet()) {
          builder.addHeader(entry.getKey(), entry.getValue());
       }
       
       // A null body is replaced by an empty form, as in postData.
       builder.put(formBody != null ? formBody : new FormEncodingBuilder().build());

       request = builder.build();
       try{
           Response response = client.newCall(request).execute();
           if (response.isSuccessful()) {
               System.out.println("Success");
           } else {
               System.out.println(response.message());
           }
           if(response.code() != 200){
               throw new ServerError(response.code(), response.body().string());
           }
           String responseString = response.body().string();
           response.body().close();
           return responseString;
       } catch (UnknownHostException ue) {
           ue.printStackTrace();
           throw new ServerError(0);
       } catch (SocketTimeoutException ue) {
           ue.printStackTrace();
           throw new ServerError(1);
       } catch (Exception e) {
           e.printStackTrace();
           throw new ServerError(-1);
       }
   }
    

    @Override
    protected Object doInBackground(String... params) {
        System.out.println("Background...");
        if (params.length > 0) {
            try {
               if (requestMethod == POST) {
                    return postData(GartaNiaApplication.apiUrl + params[0],
                            mRequestBody);
                } else if (requestMethod == GET) {
                    return getData(GartaNiaApplication.apiUrl + params[0]);
                } else if (requestMethod == PUT) {
                    return putData(GartaNiaApplication.apiUrl + params[0], mRequestBody);
                } else if (requestMethod == DELETE) {
                    return deleteData(GartaNiaApplication.apiUrl + params[0], mRequestBody);
                    
                } else {
                    return null;
                }
            } catch (ServerError e) {
                // The error is returned rather than thrown, so it reaches the UI thread as the
                // result object and onPostExecute can separate it with instanceof.
                return e;            }

        }
        return null;
    }

    @Override
    protected void onPostExecute(Object output) {
        if (progress != null) {
            progress.cancel();
        }
        System.out.println("Done...");
        if(output instanceof ServerError){
            // Exactly one of data and error is non-null here, except when doInBackground returned
            // null, which gives two nulls.
            mCallbackListener.callback(null, ((ServerError)output));
        } else {
            mCallbackListener.callback(output != null ? output.toString()
                    : null, null);
        }
    }

    /**
     * Loads the id lazily from preferences under "unique_id", or generates a random UUID if none
     * is stored. The method is static and synchronized so concurrent tasks agree on one id. prefs
     * is null until some NetworkTask has been constructed, so a first call made before that fails
     * when the id is not yet cached.
     */
    public static synchronized String getUniqueID() {

        if (uniqueID == null) {
            uniqueID = prefs.getString("unique_id", null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                Log.d(TAG, "New Unique ID " + uniqueID);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("unique_id", uniqueID); // Storing
                                                         // string
                editor.commit(); // commit changes
                // Runs only when a fresh id is generated, not when one was loaded from
                // preferences.
                addUniqueIDtoParseIntallation();
            }
        }
        Log.d(TAG, "Unique ID " + uniqueID);
        
        return uniqueID;
    }
    
    /**
     * Builds a space-separated header of the form "GartaNia device_id=… app_id=… app_secret=…
     * token=…". A token that was never stored is written out as "token=null". Nothing is added
     * when mGartaNia is not initialised.
     */
    public void getGartaNiaHeaders() {
        if(GartaNiaApplication.mGartaNia != null){
            String key = "X-GartaNia-Authorization";
            String value = "GartaNia ";
            value += "device_id="+uniqueID+" ";
            value += "app_id="+GartaNiaApplication.mGartaNia.getClientID()+" ";
            value += "app_secret="+GartaNiaApplication.mGartaNia.getAppSecret()+" ";
            value += "token="+token;
            if(headers != null){
                // put replaces any earlier value under this key, so repeated calls leave a single
                // entry.
                headers.put(key, value);
            }
        }
    }

    /**
     * Logs each header name with its value masked, framed by separator lines, and does nothing
     * when headers is null.
     */
    private void logHeaders (){
        if(headers != null){
            Log.d(TAG, "---------------");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // values may carry the app secret and token
                Log.d(entry.getKey(), "<redacted>");
             }
            Log.d(TAG, "---------------");
        }
    }
    
    /**
     * Puts the id under "UUID" on the current Parse installation and saves it asynchronously; no
     * result of that save is checked here.
     */
    private static void addUniqueIDtoParseIntallation () {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("UUID", uniqueID);
        parseInstallation.saveInBackground();
    }
    
    /**
     * doInBackground compares requestMethod against these codes. Any other value, such as the
     * field's initial -1, makes it return null.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;
    public static final int DELETE = 4;
    int requestMethod = -1;

    /**
     * Returns the field itself, so changes to the map alter what later requests send.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Replaces the map the request helpers read, without re-adding the authorization entry.
     * getData, putData and deleteData need it non-null.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public OkHttpClient getClient() {
        return client;
    }
    
    public FileDownloadListener getFileDownloadListener() {
        return mFileDownloadListener;
    }

    /**
     * Only CertificateDownloadTask reads this listener; the base onPostExecute uses
     * mCallbackListener instead.
     */
    public void setFileDownloadListener(
            FileDownloadListener mFileDownloadListener) {
        this.mFileDownloadListener = mFileDownloadListener;
    }

}

/*
 * Downloads a certificate file in the background and hands it to a FileDownloadListener as a
 * buffered stream. doInBackground fetches the certificate address through the shared client and
 * saves the body to a fixed file in the cache directory. onPostExecute then opens that file on the
 * UI thread. Each failure path, whether a thrown exception, a non-2xx response or a file that
 * cannot be opened, still calls onSuccess, passing null. A listener must be set through
 * setFileDownloadListener before execution, or nothing is delivered.
 */
package co.gartania.sdk.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import co.gartania.sdk.GartaNiaApplication;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import okio.BufferedSink;
import okio.Okio;

public class CertificateDownloadTask extends NetworkTask {

    private static final String TAG = CertificateDownloadTask.class
            .getSimpleName();

    private final Context context;

    private ProgressDialog progress;

    /**
     * Chooses whether onPreExecute shows this class's own loading dialog.
     */
    boolean progressOn;
    
    private String filePath;

    public CertificateDownloadTask(Context context, boolean progressOn) {
        // The base constructor reads preferences, the device id and the application's auth
        // headers. The application context must therefore be a GartaNiaApplication even though
        // this download sends none of those headers.
        super(context);
        this.context = context;
        this.progressOn = progressOn;
    }

    @Override
    protected void onPreExecute() {
        // The base onPreExecute shows a dialog only when its mShowProgress is set, and the
        // one-argument base constructor leaves that false, so only the dialog below can appear.
        super.onPreExecute();
        if (progressOn) {
            this.progress = ProgressDialog.show(context, "", "Loading...");
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Log.d(TAG, "URL : " + GartaNiaApplication.apiUrl + params[0]);
            // The URL in params is only logged here. The download itself always uses the
            // certificate address.
            filePath = postData(context,
                    GartaNiaApplication.certificateUrl);

            // This string is the only result onPostExecute treats as success. The file path itself
            // travels through the filePath field.
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return "failed";
        }

    }

    @Override
    protected void onPostExecute(Object output) {
        if (progress != null) {
            progress.cancel();
        }
        // Anything other than "success", compared ignoring case, ends with onSuccess(null) and no
        // file is opened.
        if(output == null || !output.toString().equalsIgnoreCase("success")){
            if (getFileDownloadListener() != null) {
                getFileDownloadListener().onSuccess(null);
            }
            return;
        }
            
        if (getFileDownloadListener() != null) {
            try {
                // filePath is null when the server answered with a non-2xx status, because
                // postData then returns null without throwing.
                if(filePath != null){
                    Log.d("File path", filePath);
                    // The stream is handed to the listener still open, so closing it is the
                    // listener's job.
                    FileInputStream fileInputStream = new FileInputStream(filePath);
                    BufferedInputStream bis = new BufferedInputStream(fileInputStream);
                    getFileDownloadListener().onSuccess(bis);
                } else {
                    getFileDownloadListener().onSuccess(null);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                getFileDownloadListener().onSuccess(null);
            }
        }
    }

    /**
     * Fetches the URL without adding any of the auth headers. The body is written to
     * GartaNiaCertificate.der in the cache directory, replacing any earlier copy. Returns the file
     * path on a 2xx response, otherwise null.
     */
    private String postData(Context context, String url) throws Exception {
        Request request = null;
        Request.Builder builder = new Request.Builder().url(url);
        
        request = builder.build();
        // getClient() is the client inherited from NetworkTask, captured from
        // GartaNiaApplication.client when the task was built.
        Response response = getClient().newCall(request).execute();
        File downloadedFile = null;
        if (response.isSuccessful()) {
            System.out.println("Success");
            downloadedFile = new File(context.getCacheDir(), "GartaNiaCertificate.der");
            BufferedSink sink = Okio.buffer(Okio.sink(downloadedFile));
            // writeAll copies the whole body into the file before the sink is closed. An
            // IOException here propagates to doInBackground, which returns "failed".
            sink.writeAll(response.body().source());
            sink.close();
        } else {
            System.out.println("Certificate Download " + response.message());
        }

        return downloadedFile != null ? downloadedFile.getPath() : null;
    }
}

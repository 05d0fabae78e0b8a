package co.gartania.sdk.network;

import java.io.InputStream;

public interface FileDownloadListener {
    public void onSuccess(InputStream data);
}

package example.host;

import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.ui.GartaNia;

/**
 * The host's application: the SDK's application with the host's credentials. The manifest's
 * meta-data points the SDKs at their servers.
 */
public class ExampleApplication extends GartaNiaApplication {

    public static final String CLIENT_ID = "example-client";
    public static final String APP_SECRET = "example-secret";

    @Override
    public void onCreate() {
        // Assigned ahead of super.onCreate(), so it is already in place while the SDK's
        // application starts.
        mGartaNia = new GartaNia(CLIENT_ID, APP_SECRET);
        super.onCreate();
    }
}

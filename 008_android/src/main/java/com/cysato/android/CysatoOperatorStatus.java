/*
 * Asks the status endpoint whether an operator is available for one app and passes the answer to a
 * listener. The request and the listener calls happen in run, on whichever thread runs it. A true
 * onOperatorStatus needs the response flag to be present and true; a null response or any
 * exception goes to onError.
 */
package com.cysato.android;

import android.os.Build;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CysatoOperatorStatus implements Runnable {
  private CysatoOperatorStatusListener listener;
  private boolean inProcess;
  private URLClient client;
  private String appId;
  
  /**
   * Null arguments throw at once; the platform string built from device and OS build values is
   * handed to the URL client.
   */
  public CysatoOperatorStatus(String aid, CysatoOperatorStatusListener s) {
    if (aid == null) {
      throw new RuntimeException("appId must not be null");
    }
    if (s == null) {
      throw new RuntimeException("listener must not be null");
    }
    appId = aid;
    this.listener = s;
    StringBuilder platform = new StringBuilder(1024);
    platform.append("Android Cysato 1.0; ");
    platform.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL).append(");");
    platform.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
    platform.append(";Device: ").append(android.os.Build.DEVICE);
    platform.append("; Model: ").append(android.os.Build.MODEL);
    platform.append(" (").append(android.os.Build.PRODUCT).append(")");
    client = new URLClient(platform.toString());
    inProcess = false;
  }
  
  public void run() {
    // A call made while another run is underway returns without fetching; the flag is reset after
    // every attempt, whether it succeeded or failed.
    if (inProcess) return;
    inProcess = true;
    Object obj = null;
    try {
      String s = client.executeGet(CysatoCoreService.serverURL(String.format("https://api.vendor.example/apps/%s/status", appId)));
      if (s != null) {
        JSONObject json = (JSONObject) new JSONTokener(s).nextValue();
        // A missing flag is reported as false, the same as an explicit false.
        if ((json.has("operatoravailable")) && (json.getBoolean("operatoravailable"))) {
          listener.onOperatorStatus(true);
        } else {
          listener.onOperatorStatus(false);
        }
      } else {
        listener.onError("invalid response", null);
      }
    } catch (Exception e) {
      // Parse and cast failures on a malformed response end up here together with network errors.
      listener.onError("exception retrieving operator status", e);
    }
    inProcess = false;
  }
  
  public interface CysatoOperatorStatusListener {
    public void onOperatorStatus(boolean isOperator);
    public void onError(String msg, Exception e);
  }
}

/*
 * Opened from a notification: when the saved preferences hold both a user id and an app id, it
 * launches CysatoCore with them as the app-id and device-id extras, showing nothing itself.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class CysatoNotificationTargetActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("cysato",MODE_PRIVATE);
        if(prefs.contains("userid") && prefs.contains("app")) {
            Intent i = new Intent(this,CysatoCore.class);
            i.putExtra("com.cysato.android.KEY_APPID",prefs.getString("app",""));
            i.putExtra("com.cysato.android.KEY_DEVICEID",prefs.getString("userid",""));
            startActivity(i);
        }
        // Runs whether or not anything was launched, so this activity never stays open.
        finish();
    }
}

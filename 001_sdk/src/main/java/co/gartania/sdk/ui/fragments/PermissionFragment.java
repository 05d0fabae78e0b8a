/*
 * Lists two permissions, device location and VPN consent, each shown as granted or not. The list
 * is rebuilt every time the screen resumes, so changes made in system settings show on return.
 * getPermissions builds the rows and stores the VPN consent intent in serviceIntent, which
 * PermissionItemClickListener later launches. The order of the title array fixes row positions: 0
 * is location and 1 is VPN, and both getPermissions and the click listener rely on it.
 */
package co.gartania.sdk.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.adapters.PermissionAdapter;
import co.gartania.sdk.pojo.PermissionObject;

import java.util.ArrayList;

public final class PermissionFragment extends Fragment {

    ListView lvPermission;

    ImageView ivBack;
    public TextView topBarTitle;
    /**
     * Row order matters. Adding or reordering entries needs matching index checks in
     * getPermissions and PermissionItemClickListener.
     */
    String[] title = {"Location", "VPN Permission"};
    /**
     * Null when VPN consent is already given, otherwise the system consent intent. It is refreshed
     * on each getPermissions call.
     */
    Intent serviceIntent;

    PermissionAdapter adapter;

    private final String TAG = "Acme Permission UserInterface";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here rather than once in onCreateView picks up changes made in the settings
        // screens opened from this list.
        getPermissions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission, container, false);
        lvPermission = (ListView) view.findViewById(R.id.lv_permission);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);
        if(GartaNiaApplication.isSDK){
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getDimension(R.dimen.top_bar_title_size_sdk));
        }
        ivBack.setOnClickListener(new PermissionBackListener(PermissionFragment.this));

        lvPermission.setOnItemClickListener(new PermissionItemClickListener(PermissionFragment.this));

        return view;
    }

    public void getPermissions() {


        // VpnService.prepare returns an intent when the user still has to approve this app as a
        // VPN, and null when approval already exists.
        serviceIntent = VpnService.prepare(getActivity());

        ArrayList<PermissionObject> objects = new ArrayList<PermissionObject>();
        for (int i = 0; i < title.length; i++) {
            PermissionObject sObject = new PermissionObject();
            sObject.setTitle(title[i]);
            if (i == 0) {
                sObject.setDescription("We uses your device location to enable our location based features");
                // Location status reflects whether device location is switched on, not whether
                // this app holds a location permission.
                if (isLocationEnabled(getActivity()))
                    sObject.setStatus(true);
                else
                    sObject.setStatus(false);
            }
            if (i == 1) {
                sObject.setDescription("Permission to connect your VPN service");
                if (serviceIntent != null)
                    sObject.setStatus(false);
                else
                    sObject.setStatus(true);
            }
            objects.add(sObject);
        }
        adapter = new PermissionAdapter(getActivity(), objects);
        lvPermission.setAdapter(adapter);

    }


    public boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // If the setting is missing, the exception is printed and locationMode stays 0,
                // which equals LOCATION_MODE_OFF, so the result is false.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Before API 19, location counts as on when the allowed-providers string is non-empty.
            // For example, "gps" gives true, and an empty or null string gives false.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }


    }
}

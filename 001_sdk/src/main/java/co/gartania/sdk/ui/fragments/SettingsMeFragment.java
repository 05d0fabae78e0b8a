/*
 * Builds one list row for each title in TITLES, all with the same icon, and maps a tapped row's
 * position to a settings screen. Each chosen screen replaces the main container and is pushed onto
 * the back stack, so going back from it shows this menu again. The back arrow pops the top
 * back-stack entry.
 */
package co.gartania.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.adapters.SettingsAdapter;
import co.gartania.sdk.pojo.SettingsObject;
import co.gartania.sdk.utils.UserInterface;

import java.util.ArrayList;

/**
 * Lists the settings screens; a tap puts the screen into the container on the back stack, and
 * the back arrow returns to where the menu was opened.
 */
public final class SettingsMeFragment extends Fragment {

    private final String TAG = "GartaNia SettingsMe UserInterface";

    /**
     * The order here must match the cases in getScreen, from position 0, My Account, through
     * position 6, Privacy Policy.
     */
    private static final String[] TITLES = {"My Account", "Payment Methods", "Notifications",
            "Permissions", "Free Data", "Terms and Conditions", "Privacy Policy"};

    private ListView lvSettings;
    private ImageView ivBack;
    public TextView topBarTitle;

    /**
     * Clears any snack shown here when the menu pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        UserInterface.dismissSnack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_me, container, false);

        lvSettings = (ListView) view.findViewById(R.id.lv_settings);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

        if (GartaNiaApplication.isSDK)
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));

        // The list is rebuilt from the fixed titles each time the view is created.
        ArrayList<SettingsObject> settingsObjects = new ArrayList<>();
        for (String title : TITLES) {
            SettingsObject settingsObject = new SettingsObject();
            settingsObject.setTitle(title);
            settingsObject.setIcon(R.drawable.gartania_icon);
            settingsObjects.add(settingsObject);
        }
        lvSettings.setAdapter(new SettingsAdapter(getActivity(), settingsObjects));

        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The empty back-stack name still creates an entry, so popping from the chosen
                // screen brings this menu back.
                getFragmentManager().beginTransaction().replace(R.id.gartania_main_container, getScreen(position)).addToBackStack("").commit();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry synchronously.
                getFragmentManager().popBackStackImmediate();
            }
        });

        return view;
    }

    /**
     * The screen of the row at position, in the order of TITLES.
     */
    private Fragment getScreen(int position) {
        // Positions follow TITLES. For example, a tap on the fifth row (position 4, Free Data)
        // returns FreeData.getInstance(). The default case covers position 6 and would also catch
        // any position beyond it.
        switch (position) {
            case 0:
                return MyAccount.getInstance();
            case 1:
                return PaymentMethods.getInstance();
            case 2:
                return Notification.getInstance();
            case 3:
                return Permission.getInstance();
            case 4:
                return FreeData.getInstance();
            case 5:
                return TermsAndConditions.getInstance();
            default:
                return PrivacyPolicy.getInstance();
        }
    }

}

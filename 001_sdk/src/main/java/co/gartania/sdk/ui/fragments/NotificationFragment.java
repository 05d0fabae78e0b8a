/*
 * Shows the user's notification settings as a list and sends them back to the server. When the
 * view is created, and on each pull-to-refresh, it GETs "me/settings" and parses the reply into
 * the shared Notification.Singleton.settingsResponse. getCriteria then turns that reply into one
 * list row per entry of items. The save button, also kept in Notification.Singleton, calls
 * SetSettingsMe, which rebuilds a nested JSON body from that same shared object and PUTs it to the
 * same path. A successful save replaces the shared object and pops this fragment; a network error
 * shows a snackbar whose RETRY action repeats the failed request.
 */
package co.gartania.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.adapters.NotificationAdapter;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.NotificationItems;
import co.gartania.sdk.pojo.NotificationResponse;
import co.gartania.sdk.pojo.PreferenceDefaultObject;
import co.gartania.sdk.pojo.SettingsResponseObject;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment to show and edit the notification settings of the app user
 */
public final class NotificationFragment extends Fragment {

    public TextView topBarTitle;
    NotificationAdapter adapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The position of each title is the row index that getCriteria branches on: index 0 is the
     * carrier row with four sub-flags and indexes 1 to 5 are single toggles, so reordering or
     * resizing this array means changing those branches too.
     */
    String items[] = {"Carrier Plan", "For new offers", "When referrals join", "When session ends", "When card charged", "Sound"};
    ListView listView;
    ImageView ivBack;
    /**
     * Notification part of the last parsed settings; getCriteria dereferences it, so
     * handleSettingsResponse must set it before getCriteria runs.
     */
    NotificationResponse notificationResponse;
    private final String TAG = "GartaNia Notification UserInterface";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.notification, container, false);
        listView = (ListView) view.findViewById(R.id.notification_list);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        // The save button goes into a static field so code outside this fragment can reach it;
        // each new view overwrites the reference.
        Notification.Singleton.tvSave = (TextView) view.findViewById(R.id.tv_save);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

        // Only in SDK mode is the title size replaced with the SDK-specific dimension resource.
        if (GartaNiaApplication.isSDK) {
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
        }

        // Save starts disabled each time the view is built; no method in this class enables it
        // again.
        Notification.Singleton.tvSave.setEnabled(false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshView);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.toolbar_bottom, R.color.bottom_icon_text, R.color.button_color);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSettingsMe();
            }
        });

        // Posting defers the work until the layout has been attached, so the refresh spinner is
        // visible while the first load runs, once per view creation.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getSettingsMe();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });

        Notification.Singleton.tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save is also posted so the spinner is showing before the PUT request starts.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        SetSettingsMe();
                    }
                });
            }
        });

        return view;
    }

    /**
     * Sends a GET for the settings and routes the result: a response with no error goes to
     * handleSettingsResponse, and an error shows a snackbar. If both the response and the error
     * are null, neither branch runs and only the spinner stops.
     */
    final void getSettingsMe() {

        NetworkTask networkTask = new NetworkTask(getActivity(), false, NetworkTask.GET);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, final ServerError error) {

                if (error == null && response != null) {
                    handleSettingsResponse(response);
                } else if (error != null) {

                    // For a 401 code, RETRY swaps the main container to the splash screen instead
                    // of retrying.
                    UserInterface.showSnack(error.getResponseMessage(), true, getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Unauthorized: go back to the splash screen
                            if (error.getResponseCode() == 401) {
                                ((GartaNiaApplication) getActivity().getApplication()).getChildFragmentManager().beginTransaction()
                                        .replace(R.id.gartania_main_container, Splash.getInstance(2)).commit();
                            } else {
                                // Any other error code repeats the GET with the spinner shown, the
                                // same way the first load does.
                                mSwipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeRefreshLayout.setRefreshing(true);
                                        getSettingsMe();
                                    }
                                });
                            }
                        }
                    });
                }

                // Runs after both branches, so the spinner stops on success and on error alike,
                // even while the snackbar is still shown.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        networkTask.execute(new String[]{"me/settings"});
    }

    /**
     * Parses the reply into the shared settings and rebuilds the list. Any exception thrown while
     * parsing or building the list is only printed, so the rows shown before stay on screen.
     */
    public void handleSettingsResponse(String response) {

        try {

            Notification.Singleton.settingsResponse = GsonUtils.getInstance().fromJson(response, SettingsResponseObject.class);

            // A reply without preferences gets a default of data_limit 0 and time_limit 1.
            // SetSettingsMe later sends these values back, because it reads preferences without
            // checking them.
            if (Notification.Singleton.settingsResponse.getPreferences() == null) {
                PreferenceDefaultObject object = new PreferenceDefaultObject();
                object.setDataLimit(0);
                object.setTimeLimit(1);
                Notification.Singleton.settingsResponse.setPreferences(object);
            }


            if (Notification.Singleton.settingsResponse != null) {
                notificationResponse = Notification.Singleton.settingsResponse.getNotification();
            }
            getCriteria();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one NotificationItems for each title in items and hands the whole list to a new
     * adapter. Row 0 always has status false (check never changes) and carries four carrier flags.
     * Rows 1 to 5 each hold a single flag from notificationResponse and a null sub-list.
     */
    public void getCriteria() {

        ArrayList<NotificationItems> object = new ArrayList<>();
        boolean check = false;
        ArrayList<Boolean> status = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {

            NotificationItems itemobject = new NotificationItems();
            if (i == 0) {
                itemobject.setTitle(items[i]);
                itemobject.setStatus(check);
                // The sub-list order is anyKindOfActivity, planLimitReached, plan90Reached,
                // lotsOfDataLeft, which is the reverse of the order SetSettingsMe writes them to
                // JSON; code that reads by index must follow this order.
                for (int j = 0; j < 4; j++) {

                    if (j == 0) {
                        status.add(notificationResponse.getCarrier().getAnyKindOfActivity());

                    } else if (j == 1) {
                        status.add(notificationResponse.getCarrier().getPlanLimitReached());

                    } else if (j == 2) {

                        status.add(notificationResponse.getCarrier().getPlan90Reached());
                    } else if (j == 3) {
                        status.add(notificationResponse.getCarrier().getLotsOfDataLeft());
                    }
                }

                itemobject.setCarrierItemsStatus(status);
            } else if (i == 1) {
                itemobject.setTitle(items[i]);
                itemobject.setStatus(notificationResponse.getForNewOffers());
                itemobject.setCarrierItemsStatus(null);
            } else if (i == 2) {
                itemobject.setTitle(items[i]);
                itemobject.setStatus(notificationResponse.getWhenRefrralJoins());
                itemobject.setCarrierItemsStatus(null);
            } else if (i == 3) {
                itemobject.setTitle(items[i]);
                itemobject.setStatus(notificationResponse.getWhenSessionEnds());
                itemobject.setCarrierItemsStatus(null);
            } else if (i == 4) {
                itemobject.setTitle(items[i]);
                itemobject.setStatus(notificationResponse.getWhenCardCharged());
                itemobject.setCarrierItemsStatus(null);
            } else if (i == 5) {
                itemobject.setTitle(items[i]);
                itemobject.setStatus(notificationResponse.getSound());
                itemobject.setCarrierItemsStatus(null);
            }
            object.add(itemobject);
        }


        // A new adapter replaces the old one on every load, so the rows always match the latest
        // reply.
        adapter = new NotificationAdapter(getActivity(), object);
        listView.setAdapter(adapter);
    }


    /**
     * Serializes the shared settings into {"settings": {...}} and PUTs it to "me/settings". The
     * notification object holds five flags plus nested gartaNia and carrier flag objects. The
     * settings object also carries carrier, billing_cycle_day, stop_data, data_limit and a
     * preferences object. The gartaNia flags are never shown in the list and are sent back exactly
     * as they were read.
     */
    private void SetSettingsMe() {

        JSONObject settingsMainObject = new JSONObject();
        JSONObject settingsObject = new JSONObject();
        JSONObject notificationObject = new JSONObject();
        JSONObject gartaNiaObject = new JSONObject();
        JSONObject carrierObject = new JSONObject();
        JSONObject preferencesObject = new JSONObject();


        try {


            // Each call dereferences the notification, carrier and gartaNia objects, so a response
            // missing any of them throws NullPointerException, which this JSONException handler
            // does not catch.
            carrierObject.put("lotsOfDataLeft", Notification.Singleton.settingsResponse.getNotification().getCarrier().getLotsOfDataLeft());
            carrierObject.put("plan90Reached", Notification.Singleton.settingsResponse.getNotification().getCarrier().getPlan90Reached());
            carrierObject.put("planLimitReached", Notification.Singleton.settingsResponse.getNotification().getCarrier().getPlanLimitReached());
            carrierObject.put("anyKindOfActivity", Notification.Singleton.settingsResponse.getNotification().getCarrier().getAnyKindOfActivity());


            gartaNiaObject.put("lotsOfDataLeft", Notification.Singleton.settingsResponse.getNotification().getGartaNia().getLotsOfDataLeft());
            gartaNiaObject.put("plan90Reached", Notification.Singleton.settingsResponse.getNotification().getGartaNia().getPlan90Reached());
            gartaNiaObject.put("planLimitReached", Notification.Singleton.settingsResponse.getNotification().getGartaNia().getPlanLimitReached());
            gartaNiaObject.put("anyKindOfActivity", Notification.Singleton.settingsResponse.getNotification().getGartaNia().getAnyKindOfActivity());


            notificationObject.put("sound", Notification.Singleton.settingsResponse.getNotification().getSound());
            notificationObject.put("whenCardCharged", Notification.Singleton.settingsResponse.getNotification().getWhenCardCharged());
            notificationObject.put("whenSessionEnds", Notification.Singleton.settingsResponse.getNotification().getWhenSessionEnds());
            notificationObject.put("whenRefrralJoins", Notification.Singleton.settingsResponse.getNotification().getWhenRefrralJoins());
            notificationObject.put("forNewOffers", Notification.Singleton.settingsResponse.getNotification().getForNewOffers());
            notificationObject.put("gartaNia", gartaNiaObject);
            notificationObject.put("carrier", carrierObject);

            preferencesObject.put("data_limit", Notification.Singleton.settingsResponse.getPreferences().getDataLimit());
            preferencesObject.put("time_limit", Notification.Singleton.settingsResponse.getPreferences().getTimeLimit());

            settingsObject.put("notification", notificationObject);
            // Top-level carrier, billing_cycle_day, stop_data and data_limit are copied unchanged
            // from the last GET or PUT reply.
            settingsObject.put("carrier", Notification.Singleton.settingsResponse.getCarrier());
            settingsObject.put("billing_cycle_day", Notification.Singleton.settingsResponse.getBillingCycleDay());
            settingsObject.put("stop_data", Notification.Singleton.settingsResponse.getStopData());
            settingsObject.put("data_limit", Notification.Singleton.settingsResponse.getDataLimit());
            settingsObject.put("preferences", preferencesObject);

            settingsMainObject.put("settings", settingsObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, settingsMainObject.toString());

        // The same path as the GET, but with the JSON body and the PUT method.
        NetworkTask networkTask = new NetworkTask(getActivity(), requestBody, false, NetworkTask.PUT);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, final ServerError error) {

                if (error == null && response != null) {
                    handleSettingsResponseUpdate(response);
                } else if (error != null) {

                    // RETRY calls SetSettingsMe again, so the body is rebuilt from whatever the
                    // shared settings hold at that moment.
                    UserInterface.showSnack(error.getResponseMessage(), true, getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mSwipeRefreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                    SetSettingsMe();
                                }
                            });
                        }
                    });
                }

                // Clears the spinner whatever the outcome, matching getSettingsMe.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        networkTask.execute(new String[]{"me/settings"});
    }

    /**
     * On success the server's reply becomes the new shared settings and the screen is closed. If
     * parsing fails, the exception is printed and the fragment stays open.
     */
    public void handleSettingsResponseUpdate(String response) {

        try {

            Notification.Singleton.settingsResponse = GsonUtils.getInstance().fromJson(response, SettingsResponseObject.class);
            // Leaves the screen only after the save has succeeded, so a failed PUT keeps the user
            // here to retry.
            getFragmentManager().popBackStackImmediate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

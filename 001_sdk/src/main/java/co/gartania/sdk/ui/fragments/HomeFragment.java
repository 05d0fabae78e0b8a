/*
 * Drives the SDK's home screen, where the user picks a data limit on an arc, optionally applies an
 * offer, and starts or stops a metered VPN session. meStatus posts carrier and location to the
 * "me/status" endpoint; the reply sets the default per-MB rate, the offer count, the remaining
 * data plan and whether the start button is enabled. Callbacks registered on the application in
 * onCreate report VPN state, payments, network changes and history restarts, and each updates the
 * shared thisSession. updateSession and render then redraw the limit, rate and cost from that
 * session, and a session id of "0" is treated throughout as no running session.
 */
package co.gartania.sdk.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.Data;
import co.gartania.sdk.pojo.Offer;
import co.gartania.sdk.pojo.Offers;
import co.gartania.sdk.pojo.Session;
import co.gartania.sdk.pojo.Status;
import co.gartania.sdk.pojo.StopResponse;
import co.gartania.sdk.ui.components.HistoryStartAgainListener;
import co.gartania.sdk.ui.components.OnOfferSelected;
import co.gartania.sdk.ui.components.PlanBuyListener;
import co.gartania.sdk.ui.components.GartaNiaSeekArc;
import co.gartania.sdk.ui.components.GartaNiaStartStopButton;
import co.gartania.sdk.utils.AlarmReceiver;
import co.gartania.sdk.utils.ConnectionUtils;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.NetworkStateReceiver;
import co.gartania.sdk.utils.OnNetworkStateChange;
import co.gartania.sdk.utils.OnGartaNiaNotificationRecieved;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.SocketNotificationService;
import co.gartania.sdk.utils.UserInterface;
import co.gartania.sdk.vpn.DataMonitorService;
import co.gartania.sdk.vpn.OnGartaNiaStateChanged;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService;

public final class HomeFragment extends Fragment {
    private final String TAG = "GartaNia Home";

    /**
     * Scaled by screen density in the info tooltip handler; being negative, the scaled value is
     * also negative, for example -56 px at density 2.0.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = -28;
    private static final String SHOWCASE_ID = "simple example";

    /**
     * These labels are written by updateSession, render and the me/status callback, so any redraw
     * must keep all three in step.
     */
    public TextView max_data_limit, mbs_purchased, cost, text_cost_per_mb,text_offers_count,text_offers;
    GartaNiaStartStopButton connect_disconnect;
    /**
     * Filled from the "offers" part of the me/status reply, and only while no offer is selected;
     * it is handed to OffersContainer when the offer row is tapped.
     */
    private Offers offers;
    /**
     * Holds only the most recently shown dialog, so hideProgress can cancel just that one.
     */
    private ProgressDialog progress;
    /**
     * When set, it overrides the default per-MB rate in updateSession and blocks the me/status
     * reply from replacing the rate or the offer list.
     */
    private Offer selectedOffer = null;
    public ImageView info, rightArrow,text_remove_offer;
    public LinearLayout infoContainer,layout_offers;
    public RelativeLayout root_layout;
    public ProgressBar progressStatus;
    public NetworkStateReceiver connectionReciever;
    public GartaNiaApplication gartaniaApplication;
    /**
     * Starts as a fresh Session whose id the code compares with "0" to mean idle; it is replaced
     * on connect, on disconnect and by a history restart.
     */
    public Session thisSession = new Session();
    public GartaNiaSeekArc seekArc;
    /**
     * Kept in a field so onPause can cancel the tooltip toast if it is still on screen.
     */
    public Toast cheatSheet;
    public SharedPreferences prefs;
    /**
     * Total of offers plus recommendations from the last me/status reply, shown again as a badge
     * after an offer is removed.
     */
    public int offercount=0;
    /**
     * Remaining data-plan megabytes, computed as limit minus consumed; -1 means the last reply
     * carried no data plan.
     */
    public int dataPlanLeft = -1;
    /**
     * Each flag is checked before its matching status-code snackbar; of these, only the
     * data-plan-exceeded flag is set inside this class.
     */
    public boolean noPaymentErrorShown,
            noCarrierErrorShown,
            pendingChargesErrorShown,
            dataPlanExceeededErrorShown,
            activePlanErrorShown;

    /**
     * Registered on the application in onCreate, so connectivity changes reach this fragment while
     * it is attached.
     */
    private OnNetworkStateChange onNetworkStateChange = new OnNetworkStateChange() {
        @Override
        public void onStateChanged(Boolean status) {
            // Works only while the home instance is added, since the snackbar needs its view and
            // meStatus uses the activity.
            if (Home.Singleton.mInstance.isAdded()) {
                UserInterface.dismissSnack();
                if (status) {
                    // When connectivity returns, status is fetched again so the rate, the offers
                    // and the button state are refreshed.
                    meStatus();
                } else {
                    // The RETRY action calls checkConnection, which shows this same snackbar again
                    // while the device is still offline.
                    UserInterface.showSnack("No internet connectivity.", true, getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkConnection();
                        }
                    });
                }
            }
        }
    };

    /**
     * Refreshes status after a payment notification, so a code such as 52 (no payment) can turn
     * into 50 and re-enable the start button.
     */
    private OnGartaNiaNotificationRecieved onGartaNiaNotificationRecieved = new OnGartaNiaNotificationRecieved() {
        @Override
        public void onPaymentSucess() {
            meStatus();
        }
    };

    private OnGartaNiaStateChanged onGartaNiaStateChanged = new OnGartaNiaStateChanged() {
        @Override
        public void onConnecting() {
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.START);
        }

        @Override
        public void onConnected(Session session) {
            // Adopts the server's session so its id is no longer "0", which stops
            // disableSessionControls and enableSessionControls from overriding the STOP state.
            thisSession = session;
            updateUI(session);
            hideProgress();
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.STOP);
            // The offer row and its remove icon stay disabled while connected, so the rate of a
            // live session cannot change.
            layout_offers.setEnabled(false);
            text_remove_offer.setEnabled(false);
        }

        @Override
        public void onDisconnecting() {
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.START);
            // Cancels any earlier dialog before showing a new one, so dialogs do not stack up.
            hideProgress();
            showProgress("Disconnecting session.");
        }

        @Override
        public void onDisconnected(Session session, StopResponse stopResponse) {
            // Resetting to a fresh Session marks the fragment idle again, so history restarts and
            // status codes can drive the button once more.
            thisSession = new Session();
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.START);
            layout_offers.setEnabled(true);
            text_remove_offer.setEnabled(true);

            updateUI(thisSession);
            hideProgress();

            if (getActivity() != null) {
                if (Home.Singleton.mInstance.isVisible()) {
                    try {
                        // The bill is shown only while home is visible; the stop response from the
                        // server is passed to it as a serializable argument.
                        BillDialog.showBill = true;
                        BillDialog dialogFragment = new BillDialog();
                        Bundle b = new Bundle();
                        b.putSerializable("stopResponse", stopResponse);
                        dialogFragment.setArguments(b);
                        dialogFragment.show(((GartaNiaApplication) getActivity().getApplication()).getChildFragmentManager(), "Bill Fragment");
                    } catch (IllegalStateException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDisabled() {
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.START);
            layout_offers.setEnabled(true);
            text_remove_offer.setEnabled(true);
            hideProgress();
        }

        // Restores the idle controls so the user can retry, and shows the server message only
        // while the fragment still has an activity.
        @Override
        public void onError(ServerError serverError) {
            hideProgress();
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.START);
            layout_offers.setEnabled(true);
            text_remove_offer.setEnabled(true);
            if (getActivity() != null) {
                UserInterface.showSnack(serverError.getResponseMessage(), false, root_layout, "", null);
            }
        }

        @Override
        public void updateUI(final Session session) {
            if (getActivity() != null) {
                thisSession = session;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        render(session);
                    }
                });
            }
        }
    };

    /**
     * Posted to the UI thread because the VPN callbacks that call it may run elsewhere; it does
     * nothing once the fragment is detached.
     */
    private void showProgress(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = ProgressDialog.show(getActivity(), "", message);
                }
            });
        }
    }

    private void showProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = ProgressDialog.show(getActivity(), "", "Loading...");
                }
            });
        }
    }

    /**
     * Cancels only the dialog stored in progress; when a dialog has never been shown it does
     * nothing.
     */
    private void hideProgress() {
        if (getActivity() != null && progress != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.cancel();
                }
            });
        }
    }

    private HistoryStartAgainListener historyStartAgainListener = new HistoryStartAgainListener() {
        @Override
        public void onStart(final Session session) {
            if (connect_disconnect != null && thisSession.getSessionId().equals("0")) {
                thisSession = session;
                seekArc.setProgress((int) thisSession.getMaxDataLimit());
                updateSession();
                connect_disconnect.performClick();
            } else {
                UserInterface.showOKAlert(getActivity(), "A session is already running. Please stop it to start a new one.", true, null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four listeners are stored on the application, which in this code is the object that
        // calls them; they must be set before the services started below report anything.
        gartaniaApplication = ((GartaNiaApplication) getActivity().getApplication());
        gartaniaApplication.setOnGartaNiaStateChanged(onGartaNiaStateChanged);
        gartaniaApplication.setOnGartaNiaNotificationRecieved(onGartaNiaNotificationRecieved);
        gartaniaApplication.setHistoryStartAgain(historyStartAgainListener);
        gartaniaApplication.setOnNetworkStateChange(onNetworkStateChange);
        startDataMonitorService();
        // The socket notification service is started each time onCreate runs, while the data
        // monitor service is started only when it is not already running.
        getActivity().startService(new Intent(getActivity(), SocketNotificationService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // VPN state is re-queried only for a running session, and homeVisible is set true only in
        // that case, while onPause always clears it.
        if (gartaniaApplication != null &&
                gartaniaApplication.getVpnOperationHelper() != null &&
                !thisSession.getSessionId().equals("0")) {
            gartaniaApplication.getVpnOperationHelper().updateState();
            gartaniaApplication.homeVisible = true;
        }
        // A new receiver is registered on every resume and unregistered in onPause; any exception
        // from either call is caught and printed.
        connectionReciever = new NetworkStateReceiver();
        try {
            getActivity().registerReceiver(connectionReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UserInterface.dismissSnack();
        gartaniaApplication.homeVisible = false;
        try {
            getActivity().unregisterReceiver(connectionReciever);
        }catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // Reading the toast view's window visibility may throw when the view was never
            // attached, so the check sits inside a try block.
            if(cheatSheet != null && cheatSheet.getView().getWindowVisibility()  == View.VISIBLE) {
                cheatSheet.cancel();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        max_data_limit = (TextView) view.findViewById(R.id.textview_max_data_limit);
        mbs_purchased = (TextView) view.findViewById(R.id.textview_mbs_purchased);
        text_cost_per_mb = (TextView) view.findViewById(R.id.cost_per_mb_value);
        cost = (TextView) view.findViewById(R.id.textview_cost);
        text_offers = (TextView) view.findViewById(R.id.textView_offers);
        layout_offers = (LinearLayout) view.findViewById(R.id.offer_view);
        text_remove_offer = (ImageView) view.findViewById(R.id.textview_clear_offer);
        text_offers_count = (TextView) view.findViewById(R.id.offers_count);
        root_layout = (RelativeLayout) view.findViewById(R.id.root_layout);
        info = (ImageView) view.findViewById(R.id.info_icon);
        infoContainer = (LinearLayout) view.findViewById(R.id.info_container);
        rightArrow = (ImageView) view.findViewById(R.id.iv_rightarrow);
        progressStatus = (ProgressBar) view.findViewById(R.id.progress_home);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        seekArc = (GartaNiaSeekArc) view.findViewById(R.id.seekArc);
        // Converts 13 dp to pixels so the arc and its progress stroke are the same width on every
        // screen density.
        int arcWidth = UserInterface.getPixelsFromDensity(getActivity(), 13);
        seekArc.setArcWidth(arcWidth);
        seekArc.setProgressWidth(arcWidth);
        seekArc.setOnSeekArcProgress(onSeekArcProgress);

        connect_disconnect = (GartaNiaStartStopButton) view.findViewById(R.id.connect_disconnect_button);
        connect_disconnect.setSeekArc(seekArc);
        // OnBtnClick gets the fragment itself, and prepareVpnService and thisSession are reachable
        // from it.
        connect_disconnect.setOnClickListener(new OnBtnClick(this));

        /**
         *When offer layout is clicked to select offer
         */
        layout_offers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers can only be changed while the VPN is idle, that is with a null or
                // DISABLED state; during a connection the tap is ignored.
                if (gartaniaApplication.getVpnOperationHelper() != null &&
                        (gartaniaApplication.getVpnOperationHelper().getState() == null ||
                                gartaniaApplication.getVpnOperationHelper().getState() ==
                                        VpnStateService.State.DISABLED)) {
                    ((GartaNiaApplication)
                            getActivity().getApplication())
                            .getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.gartania_main_container, OffersContainer.getMain(offers))
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        /**
         * When remove offer is selected
         */
        text_remove_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the offer both on the application and locally, so recreating the view
                // does not bring it back.
                gartaniaApplication.setSelectedOffer(null);
                selectedOffer = null;
                if (selectedOffer != null) {
                    thisSession.setOfferId(selectedOffer.getId());
                    thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
                } else {
                    // Without an offer, the rate falls back to the default stored by the last
                    // me/status reply, or to 0.01 per MB when none is stored.
                    thisSession.setOfferId(null);
                    String costPerMb = prefs.getString("cost_per_mb", null);
                    if(costPerMb != null) {
                        thisSession.setCostPerMb(Double.parseDouble(costPerMb));
                    } else {
                        thisSession.setCostPerMb(0.01);
                    }
                    layout_offers.setEnabled(true);
                    // Brings back the offer-count badge, which is left hidden when the count is 0.
                    if (offercount != 0) {
                        text_offers_count.setText(offercount + "");
                        text_offers_count.setVisibility(View.VISIBLE);
                    }
                }
                updateSession();
            }
        });

        // Status is fetched only when idle; a running session keeps the rate and state it was
        // started with.
        if (thisSession.getSessionId().equals("0")) {
            meStatus();
        }

        if (gartaniaApplication != null) {
            // The offer chosen in OffersContainer lives on the application, so it is read here
            // each time the view is rebuilt.
            selectedOffer = gartaniaApplication.getSelectedOffer();
        }
        if (this.selectedOffer != null) {
            this.thisSession.setOfferId(this.selectedOffer.getId());
            this.thisSession.setCostPerMb(Double.valueOf(this.selectedOffer.getUnitPrice()));
        } else {
            this.thisSession.setOfferId(null);
            String costPerMb = prefs.getString("cost_per_mb", null);
            if(costPerMb != null) {
                this.thisSession.setCostPerMb(Double.parseDouble(costPerMb));
            } else {
                this.thisSession.setCostPerMb(0.01);
            }
        }
        updateSession();
        // Setting the arc also fires onSeekArcProgress, which writes the same limit back and calls
        // updateSession again.
        seekArc.setProgress((int) thisSession.getMaxDataLimit());

        infoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] screenPos = new int[2];
                Rect displayFrame = new Rect();
                view.getLocationOnScreen(screenPos);
                view.getWindowVisibleDisplayFrame(displayFrame);

                final Context context = view.getContext();
                final int width = view.getWidth();
                final int height = view.getHeight();
                final int screenWidth =  context.getResources().getDisplayMetrics().widthPixels;

                // Horizontal centre of the tapped view; subtracting half the screen width turns it
                // into an offset from the centre, since the gravity is CENTER_HORIZONTAL. For
                // example, a 100 px view at x=900 on a 1080 px screen gives 950 - 540 = 410.
                final int referenceX = screenPos[0] + width / 2;

                int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.tooltip, null);

                cheatSheet = new Toast(context);
                cheatSheet.setView(layout);
                cheatSheet.setDuration(Toast.LENGTH_SHORT);

                // At density 2.0 the estimate is -56, so the tooltip goes below the view only when
                // its top is above y=-56; otherwise the y offset becomes the view's top within the
                // visible frame plus 56.
                boolean showBelow = screenPos[1] < estimatedToastHeight;
                if (showBelow) {
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,referenceX-screenWidth/2, (screenPos[1] - displayFrame.top) + height);
                } else {
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, referenceX - screenWidth / 2, (screenPos[1] - displayFrame.top) - estimatedToastHeight);
                }
                cheatSheet.show();
            }
        });

        AlarmReceiver.setDataUsageServiceAlarm(getActivity(), false);

        //Check if the session didn't stop last time, had sessionID not equal to 0.
        Boolean sessionNotStoped = prefs.getBoolean("session_notstoped", false);
        String sessionNotStopedID = prefs.getString("session_notstoped_id", null);
        if(sessionNotStoped && sessionNotStopedID!=null && gartaniaApplication.getVpnOperationHelper()!=null) {
            gartaniaApplication.getVpnOperationHelper().sessionStop();
        }

        // Without a connection, checkConnection shows the RETRY snackbar instead of letting the
        // status request fail.
        if(!ConnectionUtils.isConnectedToInternet(getActivity())){
            checkConnection();
        }

        return view;
    }

    /**
     * Fetches status as soon as the device is online; otherwise it re-shows the snackbar, whose
     * RETRY action calls this method again until a connection appears.
     */
    public void checkConnection(){
        if (!ConnectionUtils.isConnectedToInternet(getActivity())) {
            UserInterface.showSnack("No internet connectivity.", true, getView(), "RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkConnection();
                }
            });
        }else{
            meStatus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the VPN consent request from prepareVpnService; once it is granted,
        // the helper gets the current session before startVPN is called.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            gartaniaApplication.getVpnOperationHelper().operate(thisSession, getActivity());
            gartaniaApplication.getVpnOperationHelper().startVPN();
            showProgress("Connecting session.");
        } else if (requestCode == 0) {
            //VPN permission was not granted
            VpnProfileDataSource vpnProfileDataSource = new VpnProfileDataSource(getActivity());
            vpnProfileDataSource.open();

            List<VpnProfile> vpnProfiles = vpnProfileDataSource.getAllVpnProfiles();
            if (vpnProfiles.size() > 0) {
                for (VpnProfile vpnProfile : vpnProfiles) {
                    vpnProfileDataSource.deleteVpnProfile(vpnProfile);
                }
            }

            UserInterface.showOKAlert(getActivity(), "You have not given permission to connect to vpn. A vpn connection is needed to use GartaNia.", true, null);
        }
    }

    /**
     * VpnService.prepare returns null when consent was already given, and in that case the granted
     * path of onActivityResult is called directly with code 0 and RESULT_OK.
     */
    final void prepareVpnService() {
        Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    /**
     * Works like the remove-offer handler: a null offer brings back the stored default rate, or
     * 0.01 per MB when none is stored.
     */
    private OnOfferSelected onOfferSelected = new OnOfferSelected() {
        @Override
        public void offerSelected(Offer offer) {
            selectedOffer = offer;
            if (offer != null) {
                thisSession.setOfferId(selectedOffer.getId());
                thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
            } else {
                thisSession.setOfferId(null);
                String costPerMb = prefs.getString("cost_per_mb", null);
                if(costPerMb != null) {
                    thisSession.setCostPerMb(Double.parseDouble(costPerMb));
                } else {
                    thisSession.setCostPerMb(0.01);
                }
            }
            updateSession();
        }
    };

    private void startDataMonitorService() {
        // Guarded by the service's static isStarted flag, so a second fragment creation does not
        // start the service again.
        if (!DataMonitorService.isStarted) {
            Intent i = new Intent(getActivity(), DataMonitorService.class);
            getActivity().startService(i);
        }
    }

    public void meStatus() {
        // Uses a local prefs instance for writing, so the default rate is saved even when
        // onCreateView has not yet set the field.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor ed = prefs.edit();
        // Clears the cached reply so this call always reaches the server and never returns stale
        // status.
        gartaniaApplication.clearFromCache("me/status");
        // The offer row and the arc stay disabled until the reply arrives; the callback re-enables
        // the row only when no offer is selected, and this method never re-enables the arc.
        layout_offers.setEnabled(false);
        seekArc.setEnabled(false);

        Map<String, String> carrierInfo = gartaniaApplication.getMncMcc(getActivity());
        Location lastLocation = gartaniaApplication.getLocation();
        JSONObject carrier = new JSONObject();
        JSONObject location = new JSONObject();
        try {
            // A missing carrier map makes the get calls throw, which is caught here so the request
            // still goes out with an empty carrier object.
            try {
                carrier.put("mnc", carrierInfo.get("mnc"));
                carrier.put("mcc", carrierInfo.get("mcc"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a known location, an empty "location" object is sent, giving
            // {"carrier":{...},"location":{}}.
            if (lastLocation != null) {
                location.put("lat", lastLocation.getLatitude());
                location.put("long", lastLocation.getLongitude());
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("carrier", carrier);
            params.put("location", location);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody1 = RequestBody.create(JSON, params.toString());
        // The spinner is skipped only while statusProgOn is false; the callback sets it to true
        // after every reply, so later calls do show it.
        if (gartaniaApplication.statusProgOn) {
            progressStatus.setVisibility(View.VISIBLE);
        }

        NetworkTask networkTask = new NetworkTask(getActivity(), requestBody1, false, NetworkTask.POST);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, ServerError error) {
                progressStatus.setVisibility(View.INVISIBLE);
                if (selectedOffer == null) {
                    layout_offers.setEnabled(true);
                }

                if (getActivity() != null) {
                    if (Home.Singleton.mInstance.isVisible()) {
                        // Each part of the reply is optional and is handled only when its key is
                        // present; any parse failure is caught, so a bad reply leaves the earlier
                        // values in place.
                        if (response != null && error == null) {
                            try {
                                JSONObject responseJson = new JSONObject(response.toString());
                                if (responseJson.has("defaultRate")) {
                                    //Set the Default cost per mb in preferences
                                    if (selectedOffer == null) {
                                        thisSession.setCostPerMb(responseJson.getDouble("defaultRate"));
                                        text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3) + "");
                                        // Saved as a string under "cost_per_mb"; this is the
                                        // fallback rate that the offer handlers parse when no
                                        // offer is selected.
                                        ed.putString("cost_per_mb", String.valueOf(responseJson.getDouble("defaultRate")));
                                        ed.apply();
                                    }
                                }
                                if (responseJson.has("offers")) {
                                    if (selectedOffer == null) {
                                        offers = GsonUtils.getInstance().fromJson(responseJson.getString("offers"), Offers.class);
                                        if (offers != null) {
                                            // The badge counts regular offers plus
                                            // recommendations, for example 3 offers and 2
                                            // recommendations show "5".
                                            text_offers_count.setText(offers.getOffers().size()+offers.getRecommendation().size() + "");
                                            offercount = offers.getOffers().size()+offers.getRecommendation().size();
                                            text_offers_count.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                if (responseJson.has("status")) {
                                    Status status = GsonUtils.getInstance().fromJson(responseJson.getString("status"), Status.class);
                                    // The status code decides whether the start button is enabled
                                    // before the data-plan part of the same status object is read.
                                    handleMeStatusResponse(status);
                                    JSONObject statusJson = new JSONObject(responseJson.getString("status"));
                                    if (statusJson.has("data")) {
                                        if(statusJson.get("data") != null) {
                                            Data data = GsonUtils.getInstance().fromJson(statusJson.getString("data"), Data.class);
                                            if (data.getDataPlan() != null) {
                                                // For example, a plan limit of 500 with 120 consumed
                                                // leaves dataPlanLeft at 380; both values are cut to
                                                // int before subtracting.
                                                dataPlanLeft = data.getDataPlan().getLimit().intValue() - data.getDataPlan().getConsumed().intValue();
                                            } else {
                                                dataPlanLeft = -1;
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            progressStatus.setVisibility(View.INVISIBLE);
                            // A 401 reply offers RETRY, which replaces the main container with the
                            // splash screen created with 2; other errors are ignored silently.
                            if (error != null && error.getResponseCode() == 401) {
                                UserInterface.showSnack(error.getResponseMessage(), true, getView(), "RETRY", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((GartaNiaApplication)
                                                getActivity().getApplication())
                                                .getChildFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.gartania_main_container, Splash.getInstance(2))
                                                .commit();
                                    }
                                });
                            }
                        }
                    }
                }
                gartaniaApplication.statusProgOn = true;
            }
        });
        networkTask.execute("me/status");
    }

    /**
     * Render the received session data on the page.
     *
     * @param session - The session object received.
     */
    protected void render(Session session) {
        seekArc.setProgress((int) session.getMaxDataLimit());
        text_cost_per_mb.setText("$ " + UserInterface.round(session.getCostPerMb(), 3) + "");
        max_data_limit.setText((int) session.getMaxDataLimit() + "");
        mbs_purchased.setText(UserInterface.round(session.getMbsPurchased(), 3) + "");
        cost.setText("$" + UserInterface.round(session.getCost(), 2) + "");
    }

    /**
     * Every arc change, whether from the user or from code, becomes the session's maximum data
     * limit, so the estimate always follows the arc.
     */
    private GartaNiaSeekArc.onSeekArcProgress onSeekArcProgress = new GartaNiaSeekArc.onSeekArcProgress() {
        @Override
        public void onChanged(GartaNiaSeekArc gartaNiaSeekArc, int progress, boolean fromUser) {
            thisSession.setMaxDataLimit(progress);
            updateSession();
        }
    };

    /**
     * Update the forms with session entries.
     */
    protected void updateSession() {
        text_remove_offer.setVisibility(View.GONE);
        rightArrow.setVisibility(View.VISIBLE);
        layout_offers.setEnabled(true);
        if (selectedOffer != null) {
            layout_offers.setEnabled(false);
            rightArrow.setVisibility(View.GONE);
            text_remove_offer.setVisibility(View.VISIBLE);
            // A selected offer's unit price always overrides any default rate set earlier.
            thisSession.setOfferId(selectedOffer.getId());
            thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
        }
        text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3));
        max_data_limit.setText((int) thisSession.getMaxDataLimit() + "");
        mbs_purchased.setText(UserInterface.round(thisSession.getMbsPurchased(),3) + "");
        // Estimated cost is limit times rate, rounded to two places, for example 200 MB at 0.01
        // per MB shows "$2.0".
        cost.setText("$"+ UserInterface.round(thisSession.getMaxDataLimit() * thisSession.getCostPerMb(),2));
    }

    /**
     * Check CODE and allow control over START button.
     *
     * @param status - The status from response
     */
    private void handleMeStatusResponse(Status status) {
        switch (status.getCode()) {
            case 50:
                enableSessionControls();
                break;
            case 51:
                disableSessionControls();
                /**
                 * Display snackalert if it has not been shown.
                 */
                if (((GartaNiaApplication) getActivity().getApplication()).getUIPager() != null &&
                        ((GartaNiaApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1 &&
                        !noCarrierErrorShown) {
                    UserInterface.showSnack(status.getMessage(), true, root_layout, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserInterface.dismissSnack();
                        }
                    });
                }
                break;
            case 52:
                disableSessionControls();
                /**
                 * If user has no payment, offer to open the add payment screen.
                 */
                if (((GartaNiaApplication) getActivity().getApplication()).getUIPager() != null &&
                        ((GartaNiaApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1 &&
                        !noPaymentErrorShown) {
                    UserInterface.showSnack(status.getMessage(), true, root_layout, "ADD", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is set before the swap so the add-payment screen can read
                            // it when it builds its header.
                            Registration.Singleton.addpaymentHeaderflag = true;
                            ((GartaNiaApplication)
                                    getActivity().getApplication())
                                    .getChildFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.gartania_main_container, Registration.getRegisterAddPayment())
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
                }
                break;
            case 53:
                /**
                 * If user has pending charges. Show the pending alert with messages.
                 */
                if (((GartaNiaApplication) getActivity().getApplication()).getUIPager() != null &&
                        ((GartaNiaApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1 &&
                        !pendingChargesErrorShown) {
                    // This code uses a fixed message instead of the server's, and its RETRY action
                    // fetches status again to see whether the charges have cleared.
                    UserInterface.showSnack("You have charges pending for previous sessions.", true, root_layout, "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            meStatus();
                        }
                    });
                }
                disableSessionControls();
                break;
            case 54:
                disableSessionControls();
                /**
                 * Display snackalert if it has not been shown.
                 */
                if (((GartaNiaApplication) getActivity().getApplication()).getUIPager() != null &&
                        ((GartaNiaApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1 &&
                        !activePlanErrorShown) {
                    UserInterface.showSnack(status.getMessage(), true, root_layout, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserInterface.dismissSnack();
                        }
                    });
                }
                break;
            // An exceeded data plan still enables sessions; the flag is set so the notice and the
            // listener calls run only once per fragment instance.
            case 55:
                enableSessionControls();
                /**
                 * Display snackalert if it has not been shown.
                 */
                if (((GartaNiaApplication) getActivity().getApplication()).getUIPager() != null &&
                        ((GartaNiaApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1 &&
                        !dataPlanExceeededErrorShown) {
                    UserInterface.showSnack("Your data plan has exceeded.", true, root_layout, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserInterface.dismissSnack();
                        }
                    });

                    dataPlanExceeededErrorShown = true;
                    // Every registered plan-buy listener is told that the plan expired, so other
                    // screens can offer a new one.
                    ArrayList<PlanBuyListener> planBuyListeners = ((GartaNiaApplication) getActivity().getApplication()).getPlanBuyListener();
                    if (planBuyListeners != null) {
                        for (PlanBuyListener planBuyListener : planBuyListeners) {
                            planBuyListener.onPlanExpired();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Disable session controls.
     */
    private void disableSessionControls() {
        if (thisSession.getSessionId().equals("0")) {
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.DISABLED);
        }
    }

    /**
     * Enable session controls.
     */
    private void enableSessionControls() {
        if (thisSession.getSessionId().equals("0")) {
            connect_disconnect.changeState(GartaNiaStartStopButton.GartaNiaState.START);
        }
    }
}

/*
 * This fragment shows the user's account screen. The phone number and join date come from shared
 * preferences when the view is built. A posted swipe-refresh then fetches "me/profile" through
 * NetworkTask. A successful body is parsed with Gson into a SummaryResponse, and populateSummary
 * copies session totals, the plan's data bar and days left, and the profit figure into the views.
 * Later swipe gestures repeat the same fetch. On an error, a snack offers RETRY, and a 401 sends
 * the user to Splash instead of retrying.
 */
package co.gartania.sdk.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.SummaryResponse;
import co.gartania.sdk.utils.ConnectionUtils;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.OnNetworkStateChange;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

public final class MyAccountFragment extends Fragment {

    private final String TAG = "GartaNia MyAccount UserInterface";

    private ImageView ivBack;
    private ImageView ivChangePassword;
    private TextView tvPhoneNo;
    private SharedPreferences preferences;
    private String phoneNo;
    /**
     * Assigned in handleSummry just before populateSummary reads it; null until the first body
     * parses.
     */
    private SummaryResponse summeryResponse;
    private SeekBar sbFoggDataUsage;
    private TextView tvFoggData;
    private TextView tvFoggDaysLeft;
    private TextView tvTotalSessions;
    private TextView tvTotalSessionsData;
    private TextView tvPlanName;
    private TextView tvProfit;
    private LinearLayout llFogg;
    private LinearLayout llSavingsContainer;
    public GartaNiaApplication gartaniaApplication;
    /**
     * Join date from preferences. When null, populateSummary stores the server's date of joining.
     */
    public String joinedD;
    public TextView topBarTitle, joinDate;

    private LinearLayout cvMSavings;

    SwipeRefreshLayout mSwipeRefreshLayout;



    public MyAccountFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onCreate runs after the fragment is attached, so getActivity is non-null here. The cast
        // requires the host application to be a GartaNiaApplication.
        gartaniaApplication = (GartaNiaApplication) getActivity().getApplication();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Any snack still showing, such as a retry prompt, is dismissed when the fragment pauses.
        UserInterface.dismissSnack();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_accounts, container, false);

        ivBack = view.findViewById(R.id.iv_back);
        tvPhoneNo = view.findViewById(R.id.tv_phone_header);
        ivChangePassword = view.findViewById(R.id.iv_changepass);
        sbFoggDataUsage = view.findViewById(R.id.sb_fogg_data_usage);
        tvFoggData = view.findViewById(R.id.tv_fogg_data);
        tvFoggDaysLeft = view.findViewById(R.id.tv_fogg_days_left);
        tvTotalSessions = view.findViewById(R.id.tv_total_session);
        tvTotalSessionsData = view.findViewById(R.id.tv_total_session_data);
        tvProfit = view.findViewById(R.id.tv_profit);
        llFogg = view.findViewById(R.id.ll_fogg);
        tvPlanName = view.findViewById(R.id.tv_plan_name);
        llSavingsContainer = view.findViewById(R.id.ll_savings_container);
        cvMSavings = view.findViewById(R.id.card_view);
        topBarTitle = view.findViewById(R.id.textView_top_bar_title);
        joinDate = view.findViewById(R.id.tv_joined);



        if(GartaNiaApplication.isSDK){
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        phoneNo = preferences.getString("phone", null);
        joinedD = preferences.getString("joined", null);
        // When no phone number is stored, the header keeps whatever text the layout gives it.
        if(phoneNo != null)
            tvPhoneNo.setText(phoneNo);
        if(joinedD != null){
            joinDate.setText("JOINED " + UserInterface.getDateString(joinedD));
        }


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshView);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.toolbar_bottom, R.color.bottom_icon_text, R.color.button_color);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSummary();
            }
        });


        // The first load is posted to the layout's queue and runs after onCreateView returns, then
        // shows the spinner itself. This is needed because calling setRefreshing directly does not
        // fire onRefresh.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getSummary();
            }
        });



        ivChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added to the back stack, so pressing back returns here. The view is then
                // rebuilt, and onCreateView triggers a fresh summary fetch.
                getFragmentManager().beginTransaction().replace(R.id.gartania_main_container, ChangePassword.getInstance()).addToBackStack("").commit();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });

        return view;
    }


    /**
     * Acts only when offline, by showing a snack whose RETRY calls this method again. The prompt
     * therefore keeps reappearing until a connection exists, and being connected does not start a
     * new fetch.
     */
    public void checkConnection(){
        if(!ConnectionUtils.isConnectedToInternet(getActivity())){
            UserInterface.showSnack("No internet connectivity.",
                    true,
                    getView(),
                    "RETRY",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkConnection();
                        }
                    });
        }
    }


    /**
     * Clears any current snack on every state change and shows the offline prompt only when the
     * new state is false.
     */
    private OnNetworkStateChange onNetworkStateChange = new OnNetworkStateChange() {
        @Override
        public void onStateChanged(Boolean type) {
            UserInterface.dismissSnack();
            if(!type){
                UserInterface.showSnack("No internet connectivity.",
                        true,
                        getView(),
                        "RETRY",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkConnection();
                            }
                        });
            }
        }
    };


    /**
     * Builds a new GET task on each call. The callback has three outcomes: a body with no error is
     * parsed; an error shows a RETRY snack; a null body with no error shows nothing. The spinner
     * is switched off in all three cases.
     */
    final void getSummary(){

        NetworkTask networkTask = new NetworkTask(getActivity(), false, NetworkTask.GET);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, final ServerError error) {
                if(error == null && response != null){
                    handleSummry(response);
                }  else if (error != null){
                    UserInterface.showSnack(error.getResponseMessage(),
                            true,
                            getView(),
                            "RETRY",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A 401 replaces the main container with Splash.getInstance(2)
                                    // instead of retrying. Any other code re-shows the spinner and
                                    // fetches again through a post.
                                    if(error.getResponseCode() == 401){
                                        ((GartaNiaApplication) getActivity().getApplication()).getChildFragmentManager().beginTransaction().replace(R.id.gartania_main_container, Splash.getInstance(2)).commit();
                                    } else {
                                        mSwipeRefreshLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSwipeRefreshLayout.setRefreshing(true);
                                                getSummary();
                                            }
                                        });

                                    }
                                }
                            });
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        networkTask.execute("me/profile");
    }

    /**
     * The try also covers populateSummary. A parse failure, or a null nested object such as a
     * missing getGartaNia(), is only printed, and views already filled keep their values.
     */
    public void handleSummry(String response) {
        try {
            summeryResponse = GsonUtils.getInstance().fromJson(response, SummaryResponse.class);
            populateSummary();
        } catch (Exception e){
            e.printStackTrace();
        }
    }




    public void populateSummary(){
        // Stores the server's join date the first time. joinedD itself is not updated, so later
        // refreshes in the same view write the preference and set the label again.
        if(joinedD == null){
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            ed.putString("joined",summeryResponse.getDoj());
            ed.apply();
            joinDate.setText("JOINED " + UserInterface.getDateString(summeryResponse.getDoj()));
        }
        tvTotalSessions.setText(summeryResponse.getGartaNia().getCount()  + "");
        // Bytes to whole megabytes, e.g. 5,242,880 / 1,048,576 = 5 MB. The division is done on the
        // long value before narrowing.
        tvTotalSessionsData.setText((int)(summeryResponse.getGartaNia().getConsumed().longValue() / (1024 * 1024L)) + " MB");

        // With no plan, llFogg keeps the visibility the layout gives it.
        if(summeryResponse.getPlan() != null){
            llFogg.setVisibility(View.VISIBLE);
            tvFoggDaysLeft.setText(UserInterface.getNoOfDaysFromToday(summeryResponse.getPlan().getExpires()) + " days left");
            // Both values are converted to whole megabytes. For example, a limit of 1,073,741,824
            // bytes and a consumed value of 314,572,800 bytes give 1024 and 300 MB, a bar with max
            // 1024 and progress 300, and "724 MB" left. If consumed is over the limit, dataLeft
            // goes negative and is shown as is.
            int dataLimit = (int)(summeryResponse.getPlan().getLimit().longValue() / (1024 * 1024L));
            int dataConsumed = (int)(summeryResponse.getPlan().getConsumed().longValue() / (1024 * 1024L));
            int dataLeft = dataLimit - dataConsumed;
            sbFoggDataUsage.setMax(dataLimit);
            sbFoggDataUsage.setProgress(dataConsumed);
            tvFoggData.setText(dataLeft+" MB");
            tvPlanName.setText(summeryResponse.getPlan().getPlanName());
            // Consume touches so the bar only displays usage
            sbFoggDataUsage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // The savings views become visible whenever a profit value exists. The percentage text is
        // only set when it is above zero; otherwise tvProfit keeps its layout text.
        if((summeryResponse.getProfit() != null) && (summeryResponse.getProfit().getProfit() != null)){
            llSavingsContainer.setVisibility(View.VISIBLE);
            cvMSavings.setVisibility(View.VISIBLE);
            if(summeryResponse.getProfit().getProfit() > 0){
                tvProfit.setText(summeryResponse.getProfit().getProfit() + "%");
            }
        }
    }





}

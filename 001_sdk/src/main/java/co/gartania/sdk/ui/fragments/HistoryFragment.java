/*
 * Shows the user's past sessions in a list filled from a GET to "me/history", with pull-to-refresh
 * and a retry snackbar on failure. onCreate hands two listeners to the application: one clears the
 * cached history and reloads after a bill is rated, the other shows a retry snackbar when
 * connectivity is lost. onCreateView wires the list and refresh layout, then always starts a load.
 * When the application's historyFlag is set, it also fetches the last stored session and shows its
 * bill in a BillDialog. Both network callbacks drop their result once the fragment has no
 * activity, and a 401 error sends the retry button to the Splash screen instead of retrying.
 */
package co.gartania.sdk.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.adapters.HistoryAdapter;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.HistoryResponse;
import co.gartania.sdk.pojo.StopResponse;
import co.gartania.sdk.utils.ConnectionUtils;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.OnBillRated;
import co.gartania.sdk.utils.OnNetworkStateChange;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

public final class HistoryFragment extends Fragment {
    private final String TAG = "GartaNia History";

    public HistoryAdapter historyAdapter;
    RecyclerView mRecyclerView;
    public TextView text_error;

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The application calls this with the new connectivity state. It acts only while the shared
     * History fragment is attached: it always clears the current snackbar, and on false it shows a
     * retry snackbar that rechecks the connection.
     */
    private OnNetworkStateChange onNetworkStateChange = new OnNetworkStateChange() {
        @Override
        public void onStateChanged(Boolean status) {
            if (History.Singleton.mInstance.isAdded()) {
                UserInterface.dismissSnack();
                if (!status) {
                    UserInterface.showSnack("No internet connectivity.", true,
                            getView(), "RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkConnection();
                                }
                            }
                    );
                }
            }
        }
    };
    /**
     * Runs after a bill is rated. It drops the cached "history" entry and then, posted to the
     * refresh layout's queue, turns the spinner on and reloads the list.
     */
    private OnBillRated onbillRated = new OnBillRated() {
        @Override
        public void onRated() {
            GartaNiaApplication.clearFromCache("history");
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    load();
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host application to be a GartaNiaApplication. The listeners reach
        // this fragment only after onCreate has registered them here.
        History.Singleton.gartaniaApplication = (GartaNiaApplication) getActivity().getApplication();
        History.Singleton.gartaniaApplication.setOnBillRated(onbillRated);
        History.Singleton.gartaniaApplication.setOnNetworkStateChange(onNetworkStateChange);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gartania_history, container, false);

        text_error = (TextView) view.findViewById(R.id.text_error);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(mLayoutManager);

        mSwipeRefreshLayout = UI.initSwipeRefreshLayout(view);

        // A pull-to-refresh drops the cached "history" entry before reloading, the same order the
        // bill-rated listener uses.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GartaNiaApplication.clearFromCache("history");
                load();
            }
        });

        // historyFlag is a one-shot request: clearing it here means the last session's bill is
        // fetched only on the first view creation after the flag is set. BillDialog.showBill is
        // set before that dialog is built.
        if (GartaNiaApplication.historyFlag) {
            GartaNiaApplication.historyFlag = false;
            BillDialog.showBill = true;
            getSessionDetails();
        }

        // Posted, so the spinner and the first load run after onCreateView has returned the view.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                load();
            }
        });

        return view;
    }

    /**
     * Shows a retry snackbar only when there is no connection. Its button calls this method again,
     * so the snackbar reappears on each retry until a connection exists; when connected, nothing
     * happens.
     */
    public void checkConnection() {
        if (!ConnectionUtils.isConnectedToInternet(getActivity())) {
            UserInterface.showSnack("No internet connectivity.", true,
                    getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkConnection();
                        }
                    }
            );
        }
    }

    /**
     * Each call builds a new NetworkTask for "me/history". On success it builds a new adapter,
     * which replaces the one the list had.
     */
    final void load() {
        NetworkTask networkTask = new NetworkTask(getActivity(), false, NetworkTask.GET);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String value, ServerError error) {
                // The callback can arrive after the fragment has left its activity; with no
                // activity there is nothing to update, so the result is dropped.
                if (getActivity() != null) {
                    if (value != null && error == null) {
                        // The body is parsed as a JSON array. An empty array keeps the previous
                        // adapter and shows the error text instead.
                        HistoryResponse[] historyResponses = GsonUtils.getInstance().fromJson(value, HistoryResponse[].class);

                        if (historyResponses.length != 0) {
                            historyAdapter = new HistoryAdapter(getActivity(), historyResponses);
                            historyAdapter.setMode(Attributes.Mode.Single);
                            mRecyclerView.setAdapter(historyAdapter);
                            text_error.setVisibility(View.GONE);
                        } else {
                            text_error.setVisibility(View.VISIBLE);
                        }
                        // The spinner is stopped on both the empty and the non-empty result.
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The failure snackbar appears only when the application's pager exists
                        // and shows page 1. On any other page, a failure only stops the spinner.
                        if (((GartaNiaApplication) getActivity().getApplication()).getUIPager() != null &&
                                ((GartaNiaApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1) {
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), "RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A 401 response code replaces the main container with
                                    // Splash.getInstance(2) instead of retrying; any other code
                                    // runs load again.
                                    if (error.getResponseCode() == 401) {
                                        ((GartaNiaApplication) getActivity().getApplication()).getChildFragmentManager().
                                                beginTransaction().replace(R.id.gartania_main_container, Splash.getInstance(2)).commit();
                                    } else {
                                        load();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        networkTask.execute("me/history");
    }

    /**
     * Reads the id stored under "last_session_id" in default shared preferences and does nothing
     * if none is stored. Otherwise it sends a GET to "data/session/<id>" and copies the returned
     * session, field by field, into a StopResponse. That object goes to a BillDialog as its
     * "stopResponse" argument.
     */
    private void getSessionDetails() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sessionId = prefs.getString("last_session_id", null);
        if (sessionId != null) {
            NetworkTask networkTask = new NetworkTask(getActivity(), false, NetworkTask.GET);
            networkTask.setCallbackListener(new CallBackListener() {
                @Override
                public void callback(String value, ServerError error) {
                    if (getActivity() != null) {
                        if (value != null && error == null) {
                            HistoryResponse sessionResponses = GsonUtils.getInstance().fromJson(value, HistoryResponse.class);
                            // A null parse result shows the error text instead of a bill.
                            if(sessionResponses!=null){
                                // The dialog takes a StopResponse, so the history fields are
                                // copied onto one: id, charges, unit price, data used, total cost,
                                // start, stop and rating.
                                StopResponse stopResponse = new StopResponse();
                                stopResponse.setId(sessionResponses.getId());
                                stopResponse.setCharges(sessionResponses.getCharges());
                                stopResponse.setUnitPrice(sessionResponses.getUnitPrice());
                                stopResponse.setTotalDataConsumed(sessionResponses.getTotalDataConsumed());
                                stopResponse.setTotalSessionCost(sessionResponses.getTotalSessionCost());
                                stopResponse.setStartedAt(sessionResponses.getStartedAt());
                                stopResponse.setStoppedAt(sessionResponses.getStoppedAt());
                                stopResponse.setRating(sessionResponses.getRating());

                                BillDialog dialogFragment = new BillDialog();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("stopResponse", stopResponse);
                                dialogFragment.setArguments(bundle);
                                // Shown through the application's child fragment manager, not this
                                // fragment's own.
                                dialogFragment.show(((GartaNiaApplication) getActivity().getApplication())
                                        .getChildFragmentManager(), "Bill Fragment");
                            }else{
                                text_error.setVisibility(View.VISIBLE);
                            }
                            // This also stops the spinner started for the first load, whether or
                            // not the "me/history" request has returned yet.
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            // Same pager check as in load. Here the retry button calls load, which
                            // reloads the history list rather than requesting the session again.
                            if (((GartaNiaApplication) getActivity().getApplication()).getUIPager() != null &&
                                    ((GartaNiaApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1) {
                                UserInterface.showSnack(error.getResponseMessage(), true, getView(), "RETRY", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (error.getResponseCode() == 401) {
                                            ((GartaNiaApplication) getActivity().getApplication()).getChildFragmentManager().
                                                    beginTransaction().replace(R.id.gartania_main_container, Splash.getInstance(2)).commit();
                                        } else {
                                            load();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
            networkTask.execute("data/session/" + sessionId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the current snackbar when the fragment pauses, so it does not stay on screen in
        // the background.
        UserInterface.dismissSnack();
    }
}

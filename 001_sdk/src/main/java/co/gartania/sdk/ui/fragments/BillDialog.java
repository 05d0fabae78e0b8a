/*
 * DialogFragment that shows the bill from the StopResponse passed under "stopResponse" as a
 * one-row list under a header. It registers its rating callback on GartaNiaApplication in
 * onCreate. A submitted rating opens a progress dialog and is POSTed to the session's rating
 * endpoint, with retries after 2-second waits. On success the dialog dismisses itself and notifies
 * the application's OnBillRated and notification listeners. The static fields are shared by every
 * instance, and showBill decides whether the back key may close the dialog.
 */
package co.gartania.sdk.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.adapters.BillDialogAdapter;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.RatingResponseObject;
import co.gartania.sdk.pojo.StopResponse;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.OnSubmitRating;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog to show the bill information and a submit feedback support
 */
public class BillDialog extends DialogFragment {
    /**
     * reference to the most recently created instance
     */
    public static BillDialog billDialog = null;
    /**
     * a button that dismisses this dialog when clicked
     */
    public static Button dismiss;
    /**
     * whether currently the dialog must be shown or not
     */
    public static boolean showBill = false;
    private ListView listView;
    private BillDialogAdapter adapter;
    private StopResponse stopResponse;
    /**
     * Set in onCreate and used again by onCreateView and the network callback.
     */
    public GartaNiaApplication gartaNiaApplication;

    /**
     * callback to handle rating on the stop response
     */
    private OnSubmitRating onSubmitRating = new OnSubmitRating() {
        @Override
        public void onSubmit(float rating, String comment, String sessionId) {
            progress = ProgressDialog.show(getActivity(), "", "Loading...");
            sendSessionFeedback(rating, comment, sessionId);
        }
    };
    /**
     * Counts failed sends of the current rating and is reset to 0 on success.
     */
    private int retryCount = 0;
    private String TAG = BillDialog.class.getSimpleName();
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        gartaNiaApplication = (GartaNiaApplication) getActivity().getApplication();
        // Registered in onCreate, before onCreateView passes the same application object to the
        // adapter.
        gartaNiaApplication.setOnSubmitRating(onSubmitRating); //share the rating value
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bill_dialog_fragment, container, false);
        rootView.setTag("bill");
        // Updated when the view is built, not when the fragment is constructed.
        billDialog = this;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Blocks the usual cancelling; the back key is handled instead by the Dialog subclass in
        // onCreateDialog.
        getDialog().setCancelable(false);
        listView = (ListView) rootView.findViewById(R.id.lv_bill);
        // Built in code rather than inflated; its listener below dismisses this dialog.
        dismiss = new Button(getActivity());
        View headerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bill_header, null, false);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        if (getArguments() != null) {
            stopResponse = (StopResponse) getArguments().getSerializable("stopResponse");
            ArrayList<StopResponse> item = new ArrayList<>();
            item.add(stopResponse);
            // getView() is still null here, because the fragment records its view only after
            // onCreateView returns.
            adapter = new BillDialogAdapter(getActivity(), item, gartaNiaApplication, getView());
            listView.setAdapter(adapter);
        }

        // With no arguments or no "stopResponse" entry this throws, so callers must always supply
        // a StopResponse.
        if (stopResponse == null)
            throw new IllegalStateException("Stop Response Not");

        // A response that already carries a rating clears showBill, so the back key can close the
        // dialog.
        if (stopResponse.getRating() != null) {
            showBill = false;
        }

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), v);
            }
        });
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!showBill)
                    dismiss();
            }
        };
        return dialog;
    }

    /**
     * backend service that actually rates the data planned that was used
     *
     * @param rating    the value of the rating
     * @param comment   the feedback comment
     * @param sessionId the session being rated
     */
    private void sendSessionFeedback(final float rating, final String comment, final String sessionId) {
        JSONObject params = new JSONObject();
        try {
            // The float is rounded and sent as a string, e.g. 3.6 becomes "4" and 2.5 becomes "3";
            // "actual" is always true.
            params.put("rating", String.valueOf(Math.round(rating)));
            params.put("comment", comment);
            params.put("actual", true);// for actual rating
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        com.squareup.okhttp.RequestBody requestBody = com.squareup.okhttp.RequestBody.create(JSON, params.toString());
        NetworkTask networkTask = new NetworkTask(getActivity(), requestBody, false, NetworkTask.POST);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, ServerError error) {
                // Results that arrive after the fragment has left its activity are dropped.
                if (getActivity() != null) {
                    if (error == null && response != null) {
                        if (progress != null) {
                            progress.cancel();
                        }
                        retryCount = 0;
                        RatingResponseObject ratingResponse = GsonUtils.getInstance().fromJson(response, RatingResponseObject.class);
                        if (ratingResponse != null) {
                            // showBill is cleared only when the body parses to a non-null
                            // RatingResponseObject; the dialog is dismissed either way.
                            showBill = false;
                        }
                        dismiss();

                        if (gartaNiaApplication.getOnBillRated() != null) {
                            gartaNiaApplication.getOnBillRated().onRated();
                        }

                        if (gartaNiaApplication.getOnGartaNiaNotificationRecieved() != null) {
                            gartaNiaApplication.getOnGartaNiaNotificationRecieved().onPaymentSucess();
                        }
                    } else {
                        // Trace: a first failure raises retryCount from 0 to 1 and resends after 2
                        // s, and a second raises it to 2 and resends. A third failure with an
                        // error cancels the progress dialog and stops, giving three attempts in
                        // all.
                        if (retryCount == 2 && error != null) {
                            if (progress != null) {
                                progress.cancel();
                            }
                            return;
                        } else {
                            retryCount++;
                            // The wait runs on a new thread so the callback returns at once;
                            // retryCount is checked again after the sleep.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                        if (retryCount < 3)
                                            sendSessionFeedback(rating, comment, sessionId);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        });
        // For sessionId "abc" the request goes to "data/abc/rating".
        networkTask.execute("data/" + sessionId + "/rating");
    }
}

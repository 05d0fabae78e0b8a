/*
 * Shows the user's referral code and lets them pass it on by share sheet, clipboard, SMS or email.
 * Each time the view is created it fetches "me/profile" with a GET. getSummary sends the request,
 * handleSummry parses the reply into a SummaryResponse with Gson, and populateSummary shows the
 * code and enables the four action buttons. The buttons stay disabled until that succeeds, so
 * their handlers run only after summeryResponse has been set. Pull-to-refresh and the error
 * snack's RETRY both repeat the fetch, and a 401 error sends the user to the splash screen
 * instead.
 */
package co.gartania.sdk.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.SummaryResponse;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

public final class FreeDataFragment extends Fragment {

    private LinearLayout llTextInvite, llEmailInvite, llShare, llCopyProCode;
    private ImageView ivBack;
    private ImageView ivTextInvite, ivEmailInvite, ivShare, ivCopyPromoCode;

    private TextView tvReferralCode;
    private SummaryResponse summeryResponse;
    private final String TAG = "GartaNia FreeData UserInterface";

    public TextView topBarTitle;

    private ClipboardManager clipboard;
    SwipeRefreshLayout mSwipeRefreshLayout;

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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container
            , Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.free_data, container, false);


        llTextInvite = (LinearLayout) view.findViewById(R.id.ll_text_invite);
        llEmailInvite = (LinearLayout) view.findViewById(R.id.ll_emil_invite);
        llShare = (LinearLayout) view.findViewById(R.id.ll_share);
        llCopyProCode = (LinearLayout) view.findViewById(R.id.ll_copy_promo_code);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivTextInvite = (ImageView) view.findViewById(R.id.iv_text_invite);
        ivEmailInvite = (ImageView) view.findViewById(R.id.iv_email_invite);
        ivShare = (ImageView) view.findViewById(R.id.iv_share);
        ivCopyPromoCode = (ImageView) view.findViewById(R.id.iv_copy_promo_code);
        tvReferralCode = (TextView) view.findViewById(R.id.tv_refrral_code);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

        if (GartaNiaApplication.isSDK)
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));

        // The clipboard service is looked up once here and used by the copy-promo-code action.
        clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshView);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.toolbar_bottom, R.color.bottom_icon_text, R.color.button_color);
        // Pull-to-refresh runs the same fetch; the spinner is stopped at the end of getSummary's
        // callback.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSummary();
            }
        });

        // Posting delays the spinner and the first fetch until the layout is attached. Calling
        // setRefreshing(true) directly in onCreateView may not show the spinner.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getSummary();
            }
        });

        // The action buttons stay disabled until populateSummary enables them after a successful
        // parse.
        ivShare.setEnabled(false);
        ivTextInvite.setEnabled(false);
        ivEmailInvite.setEnabled(false);
        ivCopyPromoCode.setEnabled(false);

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same promo message is built in all four actions, so a wording change has to
                // be made in each of them. Here it goes to any app that accepts plain text.
                if (summeryResponse.getReferral() != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Use my GartaNia promo code, " + summeryResponse.getReferral().getCode() + ", and get some free data worth $5.");
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });

        ivCopyPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summeryResponse.getReferral() != null) {
                    String txt = "Use my GartaNia promo code, " + summeryResponse.getReferral().getCode() + ", and get some free data worth $5.";
                    // The same message is used as both the clip label and the clip text, and a
                    // short "Copied" snack with no action confirms it.
                    ClipData clip = ClipData.newPlainText(txt, txt);
                    clipboard.setPrimaryClip(clip);

                    UserInterface.showSnack("Copied", false, getView(), "", null);
                }
            }
        });

        ivTextInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summeryResponse != null) {
                    // The SMS intent uses the mms-sms content type with an empty address, so the
                    // user picks the recipient in the messaging app.
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", "");
                    smsIntent.putExtra("sms_body", "Use my GartaNia promo code, " + summeryResponse.getReferral().getCode() + ", and get some free data worth $5.");
                    startActivity(smsIntent);
                }
            }
        });


        ivEmailInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summeryResponse != null) {
                    // message/rfc822 limits the choices to email apps, and the chooser is shown
                    // with no title.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "$5 free GartaNia data");
                    intent.putExtra(Intent.EXTRA_TEXT, "Use my GartaNia promo code, " + summeryResponse.getReferral().getCode() + ", and get some free data worth $5.");
                    Intent mailer = Intent.createChooser(intent, null);
                    startActivity(mailer);
                }
            }
        });

        return view;
    }


    /**
     * The callback takes one of three paths. A response with no error is parsed. An error shows
     * its server message with RETRY. If both are null, nothing is shown. In every case the spinner
     * is turned off at the end.
     */
    final void getSummary() {

        NetworkTask networkTask = new NetworkTask(getActivity(), false, NetworkTask.GET);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, final ServerError error) {

                if (error == null && response != null) {
                    handleSummry(response);
                } else if (error != null) {
                    UserInterface.showSnack(error.getResponseMessage(), true, getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // RETRY on a 401 replaces the main container with
                            // Splash.getInstance(2). Any other error starts the spinner and
                            // fetches again, posted so it runs after the snack's click returns.
                            if (error.getResponseCode() == 401) {
                                ((GartaNiaApplication) getActivity().getApplication())
                                        .getChildFragmentManager().beginTransaction().replace(R.id.gartania_main_container, Splash.getInstance(2)).commit();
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
     * Any failure while parsing or populating is only printed. The buttons then stay as they were:
     * disabled on a first load, or still showing the earlier data on a refresh.
     */
    public void handleSummry(String response) {

        try {
            summeryResponse = GsonUtils.getInstance().fromJson(response, SummaryResponse.class);
            populateSummary();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the referral code and enables all four action buttons, which is what allows the click
     * handlers to use summeryResponse.
     */
    public void populateSummary() {

        tvReferralCode.setText(summeryResponse.getReferral().getCode());
        ivShare.setEnabled(true);
        ivTextInvite.setEnabled(true);
        ivEmailInvite.setEnabled(true);
        ivCopyPromoCode.setEnabled(true);
    }

}

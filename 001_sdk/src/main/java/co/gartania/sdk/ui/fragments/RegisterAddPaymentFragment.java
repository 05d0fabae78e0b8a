/*
 * Collects a card's number, expiry month, expiry year and CVC, checks that none is blank and posts
 * them as a form. The save button and the RETRY action both run addCard, which reads the fields
 * again each time. A 401 on retry sends the whole container back to Splash instead of resending. A
 * static flag, read when the view is built, decides whether the top bar shows.
 */
package co.gartania.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * Adds a payment card (POST me/cards with number, expiry month and year, and CVC). Once it is
 * saved the screen goes back, and the screen that opened it loads again with the new card.
 */
public final class RegisterAddPaymentFragment extends Fragment {

    private final String TAG = "GartaNia AddPayment UserInterface";

    private RelativeLayout rlTopBar;
    private ImageView ivBack;
    private EditText etCardNumber, etExpMonth, etExpYear, etCvc;
    private Button bSave;
    public TextView topBarTitle;

    /**
     * Clears any snack through UserInterface on every pause, so a message or RETRY action from
     * this screen is not left behind once the screen is hidden.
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
        View view = inflater.inflate(R.layout.add_payment, container, false);

        rlTopBar = (RelativeLayout) view.findViewById(R.id.rl_top_bar);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        etCardNumber = (EditText) view.findViewById(R.id.et_card_number);
        etExpMonth = (EditText) view.findViewById(R.id.et_exp_month);
        etExpYear = (EditText) view.findViewById(R.id.et_exp_year);
        etCvc = (EditText) view.findViewById(R.id.et_cvc);
        bSave = (Button) view.findViewById(R.id.b_save);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

        if (GartaNiaApplication.isSDK)
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));

        // The flag is static and is read only here, so its value when the view is inflated decides
        // the bar. Changing it later has no effect until the view is built again.
        rlTopBar.setVisibility(Registration.Singleton.addpaymentHeaderflag ? View.VISIBLE : View.GONE);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), v);
                // Pops the top back-stack entry at once, without sending anything.
                getFragmentManager().popBackStackImmediate();
            }
        });

        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), v);
                addCard();
            }
        });

        return view;
    }

    /**
     * Trimming makes a field that holds only spaces count as empty: "  " becomes "", the snack is
     * shown and no request is made.
     */
    final void addCard() {
        String cardNumber = etCardNumber.getText().toString().trim();
        String expMonth = etExpMonth.getText().toString().trim();
        String expYear = etExpYear.getText().toString().trim();
        String cvc = etCvc.getText().toString().trim();
        if (cardNumber.length() == 0 || expMonth.length() == 0 || expYear.length() == 0 || cvc.length() == 0) {
            UserInterface.showSnack("Enter the card number, expiry month and year, and CVC", false, getView(), "", null);
            return;
        }

        RequestBody requestBody = new FormEncodingBuilder()
                .add("cardNumber", cardNumber)
                .add("expMonth", expMonth)
                .add("expYear", expYear)
                .add("cvc", cvc)
                .build();

        NetworkTask networkTask = new NetworkTask(getActivity(), requestBody, true, NetworkTask.POST);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String response, final ServerError error) {
                // The reply can arrive after the screen has gone. Without this check, getView()
                // and getFragmentManager() would be used on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                // Success needs both no error and a non-null body. The body's content is not read.
                if (error == null && response != null) {
                    etCardNumber.setText("");
                    etExpMonth.setText("");
                    etExpYear.setText("");
                    etCvc.setText("");
                    // Pops at once, so the opening screen comes back on top as soon as the card is
                    // saved.
                    getFragmentManager().popBackStackImmediate();
                } else if (error != null) {
                    // error is final so that the RETRY listener can still use it after this
                    // callback returns.
                    UserInterface.showSnack(error.getResponseMessage(), true, getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A 401 replaces the main container with Splash at tab index 2, with
                            // no back-stack entry, so Splash checks the device again. Any other
                            // code calls addCard again with whatever the fields hold at that
                            // moment.
                            if (error.getResponseCode() == 401) {
                                ((GartaNiaApplication) getActivity().getApplication())
                                        .getChildFragmentManager().beginTransaction().replace(R.id.gartania_main_container, Splash.getInstance(2)).commit();
                            } else {
                                addCard();
                            }
                        }
                    });
                }
            }
        });
        networkTask.execute("me/cards");
    }

}

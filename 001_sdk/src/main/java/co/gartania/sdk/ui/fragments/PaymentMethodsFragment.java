/*
 * Shows the user's saved payment cards in a pull-to-refresh list and lets them pick a default card
 * or add a new one. getExistingCards sends the load, and PaymentMethodsCallback passes the JSON to
 * handlePaymentMethodResponse. That method stores the parsed array in PaymentMethods.Singleton
 * before building the adapter, and the click, dialog and retry helpers index that same array.
 * Picking a default calls setDefaultCard, which reloads the list on success, and each request's
 * callback clears the swipe spinner.
 */
package co.gartania.sdk.ui.fragments;

import android.content.Context;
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
import co.gartania.sdk.adapters.PaymentMethodsAdapter;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.PaymentMethodResponse;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentMethodsFragment extends Fragment{
	private ListView lvPaymentMethods;
	private ImageView ivBack;
	private PaymentMethodsAdapter paymentMethodsAdapter;
	private final String TAG = "Acme PaymentMethods UserInterface";
	/**
	 * Package-visible so the callback, dialog and retry helpers can start and stop the spinner.
	 */
	SwipeRefreshLayout mSwipeRefreshLayout;
    public TextView topBarTitle;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.payment_methods,null);
		lvPaymentMethods = (ListView) view.findViewById(R.id.lv_payment_methods);
		ivBack = (ImageView) view.findViewById(R.id.iv_back);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);
        // In SDK mode the title size comes from the SDK-specific dimension resource.
        if(GartaNiaApplication.isSDK){
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getDimension(R.dimen.top_bar_title_size_sdk));
        }
		// Despite its name, this view is attached as a list footer, so it sits after the last card
		// and acts as the add-card row.
		View headerView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.payment_method_footer_layout, null,false);
		lvPaymentMethods.addFooterView(headerView);
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refreshView);
        mSwipeRefreshLayout.setColorSchemeColors(new int[]{ R.color.toolbar_bottom, R.color.bottom_icon_text, R.color.button_color});
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getExistingCards();
            }
        });
        // The first load is posted rather than run inline, so the spinner is switched on once the
        // view is attached, the same as a manual pull.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getExistingCards();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });


        lvPaymentMethods.setOnItemClickListener(new PaymentMethodsItemClickListener(PaymentMethodsFragment.this));
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the replace so the flag is already true when the add-payment fragment
                // is shown. The back-stack entry lets Back return here.
                Registration.Singleton.addpaymentHeaderflag = true;
                getFragmentManager().beginTransaction().replace(R.id.gartania_main_container, Registration.getRegisterAddPayment()).addToBackStack("").commit();
            }
        });

        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Dismisses any snackbar still showing, such as a RETRY prompt, when the screen pauses.
        UserInterface.dismissSnack();
    }
    /**
     * Issues a GET for the user's cards. The result goes to PaymentMethodsCallback, which parses
     * it and stops the spinner.
     */
    final void getExistingCards() {
        NetworkTask task = new NetworkTask(getActivity(), false, NetworkTask.GET);
        task.setCallbackListener(new PaymentMethodsCallback(PaymentMethodsFragment.this));
        task.execute("me/cards");
    }
    final void setDefaultCard(String cardId) {
        // The POST carries an empty form body, and the card id travels only in the path. For
        // example, id card_1 gives me/cards/card_1.
        RequestBody params=new FormEncodingBuilder().build();
        NetworkTask task = new NetworkTask(getActivity(), params, false, NetworkTask.POST);
        task.setCallbackListener(new CallBackListener() {

            @Override
            public void callback(String response, ServerError error) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // Only a status field equal to success counts. In that case the list is
                    // reloaded so the new default shows.
                    if (responseJson.has("status") && responseJson.getString("status").equals("success")) {
                        getExistingCards();
                        UserInterface.showSnack("Successfully selected",false,getView(),"",null);

                    }
                    else if (error != null){
                        // Reached when parsing works but status is not success and a ServerError
                        // was passed.
                        UserInterface.showSnack(error.getResponseMessage(), true,getView(), "", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try block so the spinner stops whether parsing succeeded or
                // threw.
                mSwipeRefreshLayout.setRefreshing(false);

            }
        });
        task.execute("me/cards/"+cardId);
    }
    public void handlePaymentMethodResponse(String response){
		try{
			// The shared array is replaced only if Gson parsing succeeds. On a parse error the old
			// array and adapter stay in place.
			PaymentMethods.Singleton.paymentResponseObject = GsonUtils.getInstance().fromJson(response, PaymentMethodResponse[].class);
			paymentMethodsAdapter = new PaymentMethodsAdapter(getActivity(), PaymentMethods.Singleton.paymentResponseObject);
			lvPaymentMethods.setAdapter(paymentMethodsAdapter);
		}
		catch(Exception e){
            e.printStackTrace();
		}
	}
}

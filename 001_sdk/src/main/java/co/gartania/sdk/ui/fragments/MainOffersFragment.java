/*
 * Shows offers on a pager whose first and second pages are picked by the trending and popular
 * labels, and reloads them from the server on pull-to-refresh. onCreateView reads an Offers object
 * from the fragment arguments and builds the pager adapter from its offer and recommendation
 * lists. It also wires the tab clicks, the label colouring on page change and the back button.
 * meStatus posts carrier and location details to "me/status"; when the reply has an "offers"
 * entry, it rebuilds the adapter the same way. tabPos is shared between the tab click handlers and
 * the refresh callback, so a refresh can return to the tab last chosen by click.
 */
package co.gartania.sdk.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.adapters.OffersPagerAdapter;
import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.network.NetworkTask;
import co.gartania.sdk.pojo.BoughtDataPlansResponse;
import co.gartania.sdk.pojo.DataPlanResponse;
import co.gartania.sdk.pojo.Offer;
import co.gartania.sdk.pojo.Offers;
import co.gartania.sdk.pojo.Recommendation;
import co.gartania.sdk.ui.components.NoSwipeViewPager;
import co.gartania.sdk.utils.GsonUtils;
import co.gartania.sdk.utils.ServerError;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainOffersFragment extends Fragment {
    private DataPlanResponse dataPlanResponse;
    private final String TAG = "GartaNia Offers";
    public BoughtDataPlansResponse boughtDataPlansResponse;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Page index last chosen by tapping a label, 0 for trending and 1 for popular; only the click
     * handlers set it, not page changes from other sources, and the refresh callback reads it to
     * restore page 1.
     */
    private int tabPos = 0;
    /**
     * Set in onCreateView and used by meStatus for carrier and location data, so meStatus must not
     * run before the view has been created.
     */
    public GartaNiaApplication gartaniaApplication;

    //UI
    public NoSwipeViewPager pager;
    public ImageView back;
    public OffersPagerAdapter adapter;
    public TextView view_trending;
    public TextView view_popular;

    //POJO
    public Offers offers;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gartania_offers_main, container, false);
        pager = (NoSwipeViewPager) view.findViewById(R.id.offers_pager);
        back = (ImageView) view.findViewById(R.id.iv_back);
        view_trending = (TextView) view.findViewById(R.id.offers_trending);
        view_popular = (TextView) view.findViewById(R.id.offers_popular);

        // The "offers" key matches the one OffersContainer.getMain stores; with no arguments or no
        // value, the pager gets no adapter here, so the tab clicks below do nothing until a
        // refresh succeeds.
        offers = getArguments() != null ? (Offers) getArguments().getSerializable("offers") : null;

        if (offers != null) {
            // The adapter receives new ArrayList copies of the two lists rather than the lists
            // held by offers.
            ArrayList<Offer> offerArrayList = new ArrayList<>();
            offerArrayList.addAll(offers.getOffers());

            ArrayList<Recommendation> recommendationArrayList = new ArrayList<>();
            recommendationArrayList.addAll(offers.getRecommendation());
            adapter = new OffersPagerAdapter(getChildFragmentManager(), 2, offerArrayList, recommendationArrayList);
            pager.setAdapter(adapter);

            // Only the trending label is coloured here; the popular label keeps its layout colour
            // until a page change recolours both.
            view_trending.setTextColor(getResources().getColor(R.color.green));
        }

        gartaniaApplication = (GartaNiaApplication) getActivity().getApplication();

        //Refresh Layout
        mSwipeRefreshLayout = UI.initSwipeRefreshLayout(view);
        // Pull-to-refresh re-requests offers through meStatus; the spinner is stopped in that
        // request's callback.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                meStatus();
            }
        });

        view_trending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no adapter set, taps are ignored and tabPos keeps its old value.
                if(pager.getAdapter() != null) {
                    pager.setCurrentItem(0);
                    tabPos = 0;
                }
            }
        });
        view_popular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getAdapter() != null) {
                    pager.setCurrentItem(1);
                    tabPos = 1;
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected page's label turns green and the other grey; a position other than
                // 0 or 1 leaves both colours unchanged.
                if (position == 0) {
                    view_trending.setTextColor(getResources().getColor(R.color.green));
                    view_popular.setTextColor(getResources().getColor(R.color.grey));
                } else if (position == 1) {
                    view_popular.setTextColor(getResources().getColor(R.color.green));
                    view_trending.setTextColor(getResources().getColor(R.color.grey));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Pops the fragment manager's back stack at once instead of scheduling the pop.
               getFragmentManager().popBackStackImmediate();
            }
        });

        return view;
    }

    /**
     * Sends the device's carrier codes and last known location to the server and rebuilds the
     * offer pages from the reply. It returns before the reply arrives, and a reply that comes
     * after the fragment has lost its activity is dropped.
     */
    public void meStatus() {
        Map<String, String> carrierInfo = gartaniaApplication.getMncMcc(getActivity());
        Location lastLocation = gartaniaApplication.getLocation();

        JSONObject carrier = new JSONObject();
        JSONObject location = new JSONObject();


        try {
            // The inner catch takes any exception while reading the carrier map, such as a null
            // map; carrier is then sent empty or partial, and the location is still added.
            try {
                carrier.put("mnc", carrierInfo.get("mnc"));
                carrier.put("mcc", carrierInfo.get("mcc"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no last known location, location is sent as an empty JSON object.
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
            params.put("currentSessionID", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole params JSON goes out as the value of a single form field.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("", params.toString())
                .build();

        Log.d(TAG, "Carrier" + carrier);
        Log.d(TAG, "location" + location);

        NetworkTask networkTask = new NetworkTask(getActivity(), requestBody, false, NetworkTask.POST);
        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String result, ServerError serverError) {
                // A null activity means the fragment is detached, so the reply is ignored before
                // getResources or getChildFragmentManager can be called.
                if (getActivity() != null) {
                    if (mSwipeRefreshLayout != null) {
                        // The spinner stops for every reply, errors included, before the result is
                        // checked.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if (result != null && serverError == null) {
                        try {
                            JSONObject response = new JSONObject(result.toString());
                            // A reply without "offers" leaves the current pages as they are; a
                            // JSON parse error is printed and also changes nothing.
                            if (response.has("offers")) {
                                offers = GsonUtils.getInstance().fromJson(response.getString("offers"), Offers.class);
                                ArrayList<Offer> offerArrayList = new ArrayList<Offer>();
                                offerArrayList.addAll(offers.getOffers());

                                ArrayList<Recommendation> recommendationArrayList = new ArrayList<>();
                                recommendationArrayList.addAll(offers.getRecommendation());

                                // The new adapter replaces the old one and the pager returns to
                                // its first page. So when tabPos is 1, the popular click is
                                // replayed to move to page 1 and recolour the labels.
                                adapter = new OffersPagerAdapter(getChildFragmentManager(), 2, offerArrayList, recommendationArrayList);
                                pager.setAdapter(adapter);
                                if (tabPos == 1)
                                    view_popular.performClick();
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            }
        });
        networkTask.execute("me/status");
    }

}

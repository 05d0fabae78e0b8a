/*
 * Creates the offer screen fragments: the main fragment and the trending and popular list pages.
 * Each getter replaces a shared static instance in the nested Singleton class with a fresh
 * instance of the same class, then attaches arguments and returns it. getMain wraps an Offers
 * object under the "offers" key that MainOffersFragment reads. getTrending and getPopular take
 * ready-made bundles whose "Recommendations" and "Offers" lists the two page fragments display.
 * When a list is missing or empty, the page shows a message instead.
 */
package co.gartania.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.adapters.OffersPopularAdapter;
import co.gartania.sdk.adapters.OffersTrendingAdapter;
import co.gartania.sdk.pojo.Offer;
import co.gartania.sdk.pojo.Offers;
import co.gartania.sdk.pojo.Recommendation;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class OffersContainer {

    private final String TAG = "GartaNia Offers";

    /**
     * The old static instance only serves to find the class to instantiate. If reflection fails,
     * the exception is printed and the existing instance is reused with the new arguments.
     */
    public static Fragment getMain(Offers offers) {

        try {
            Singleton.main = Singleton.main.getClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        Bundle args = new Bundle();
        args.putSerializable("offers", offers);
        Singleton.main.setArguments(args);
        return Singleton.main;
    }

    /**
     * The bundle must hold an ArrayList of Recommendation under "Recommendations" for the page to
     * list anything; a null bundle leads to the empty message.
     */
    public static Fragment getTrending(Bundle args) {

        try {
            // The trending and popular fragments are nested classes, so newInstance on their
            // class is relied on to build a fresh copy each time.
            Singleton.trending = Singleton.trending.getClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        Singleton.trending.setArguments(args);
        return Singleton.trending;
    }

    /**
     * Expects an ArrayList of Offer under "Offers"; if reflection fails, it falls back the same
     * way as getMain.
     */
    public static Fragment getPopular(Bundle args) {

        try {
            Singleton.popular = Singleton.popular.getClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        Singleton.popular.setArguments(args);
        return Singleton.popular;
    }

    /**
     * Never instantiated; every member is static.
     */
    private OffersContainer() {
    }

    /**
     * Holds the current instance of each fragment type. The fields start as default-constructed
     * fragments and each getter call overwrites one of them. A fragment handed out earlier is thus
     * dropped from the field but not changed, since the new instance gets the arguments.
     */
    static class Singleton {
        private Singleton() {
        }

        public static Fragment main = new MainOffersFragment();

        public static Fragment trending = new TrendingFragment();

        public static class TrendingFragment extends Fragment {
            private final String TAG = "GartaNia Trending Offers";
            public RecyclerView recycler_view;
            public OffersTrendingAdapter adapter;
            /**
             * List read from the arguments; null when the bundle or the key is absent.
             */
            public ArrayList<Recommendation> offers;
            public TextView text_error;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

            }

            @Nullable
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.gartania_data_plan, container, false);
                recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
                text_error = (TextView) view.findViewById(R.id.text_error);

                // Tells RecyclerView that adapter content changes do not resize it.
                recycler_view.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                recycler_view.setLayoutManager(mLayoutManager);
                // Unchecked cast of the stored Serializable; a missing key gives null.
                offers = getArguments() != null ? (ArrayList<Recommendation>) getArguments().getSerializable("Recommendations") : null;
                // Null and empty lists both show the error text without setting an adapter, so
                // adapter stays null in that case.
                if (offers != null && !offers.isEmpty()) {
                    adapter = new OffersTrendingAdapter(getActivity(), offers);
                    adapter.setMode(Attributes.Mode.Single);
                    recycler_view.setAdapter(adapter);
                    text_error.setVisibility(View.GONE);
                } else {
                    text_error.setText("No trending offers");
                    text_error.setVisibility(View.VISIBLE);
                }
                return view;
            }
        }

        public static Fragment popular = new PopularFragment();

        /**
         * Mirrors TrendingFragment but lists Offer items with OffersPopularAdapter and its own
         * empty message.
         */
        public static class PopularFragment extends Fragment {
            private final String TAG = "GartaNia Popular Offers";
            public RecyclerView recycler_view;
            public OffersPopularAdapter adapter;
            public ArrayList<Offer> offers;
            public TextView text_error;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Nullable
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.gartania_data_plan, container, false);
                recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
                text_error = (TextView) view.findViewById(R.id.text_error);
                recycler_view.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                recycler_view.setLayoutManager(mLayoutManager);

                // The key is "Offers" with a capital O, distinct from the "offers" key getMain
                // uses for the main fragment.
                offers = getArguments() != null ? (ArrayList<Offer>) getArguments().getSerializable("Offers") : null;
                if (offers != null && !offers.isEmpty()) {
                    adapter = new OffersPopularAdapter(getActivity(), offers);
                    adapter.setMode(Attributes.Mode.Single);
                    recycler_view.setAdapter(adapter);
                    text_error.setVisibility(View.GONE);
                } else {
                    text_error.setText("No popular offers");
                    text_error.setVisibility(View.VISIBLE);
                }

                return view;
            }
        }
    }
}

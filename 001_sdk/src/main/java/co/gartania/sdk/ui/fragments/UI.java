/*
 * Builds the home screen as one shared fragment holding a non-swipeable pager, with History at
 * position 0 and Home at 1, plus two toolbar icons. The chosen tab travels in the fragment's
 * arguments: getInstance writes it, onResume reads it and moves the pager, and onPause plus the
 * settings and support clicks write tabIndex back so a return restores the same page. Pager and
 * icons keep each other in step, since a page change clicks the matching icon and an icon click
 * sets the page and both highlights. onViewCreated installs the two-page adapter;
 * initSwipeRefreshLayout is a separate static helper.
 */
package co.gartania.sdk.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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
import co.gartania.sdk.ui.components.NavigationIcons;
import co.gartania.sdk.ui.components.NoSwipeViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the shared home fragment, its pager adapter and a helper for swipe-to-refresh layouts; the
 * instance lives in the nested Singleton class.
 */
public class UI {
    private final String TAG = "Brightpath Home";

    /**
     * Sets the tab in the shared instance's arguments every call. Fragment.setArguments throws
     * while the fragment is active, e.g. still on the back stack under a settings screen that a 401
     * replaced with Splash, so arguments it already has are updated instead.
     */
    public static Fragment getInstance(int tabIndex) {
        Bundle args = new Bundle();
        args.putInt("tabIndex", tabIndex);
        if (Singleton.mInstance.getArguments() != null) {
            Singleton.mInstance.getArguments().putAll(args);
        } else {
            Singleton.mInstance.setArguments(args);
        }
        return Singleton.mInstance;
    }

    static class Singleton {
        private Singleton() {
        }

        @SuppressLint("StaticFieldLeak")
        public static final Fragment mInstance = new UIFragment();

        public static class UIFragment extends Fragment {

            private final String TAG = "Brightpath Home UserInterface";
            public NoSwipeViewPager mViewPager;
            public ImageView ivSupport;
            /**
             * Pager position kept in step by onPageSelected: 0 is History and 1 is Home, matching
             * the adapter's add order.
             */
            public int tabIndex;
            public TextView topBarTitle;
            private ImageView ivSettings;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Nullable
            @Override
            public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
                // Passing container with false lets the root take layout params from the container
                // while the fragment manager does the attaching.
                final View view = inflater.inflate(R.layout.fragment_gartania, container, false);

                mViewPager = (NoSwipeViewPager) view.findViewById(R.id.pager);
                ivSettings = (ImageView) view.findViewById(R.id.iv_settings);
                ivSupport = (ImageView) view.findViewById(R.id.iv_support);
                topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);
                if (GartaNiaApplication.isSDK) {
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                }
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.toolbar_icons);

                // A new icon pair is created on each view inflation, and the listeners below
                // capture these locals, so they only act on the current view's icons.
                final NavigationIcons historyIcon = new NavigationIcons(getActivity(), "History", R.drawable.history_icon_white, R.drawable.history_icon_green, true);
                final NavigationIcons homeIcon = new NavigationIcons(getActivity(), "Home", R.drawable.home_icon_white, R.drawable.home_icon_green, false);


                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Positions other than 0 and 1 update tabIndex but click no icon; for 0 or
                        // 1 the icon's own listener then sets the same page again and updates both
                        // highlights.
                        tabIndex = position;
                        switch (position) {
                            case 0:
                                historyIcon.performClick();
                                break;
                            case 1:
                                homeIcon.performClick();
                                break;

                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                historyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Smooth-scrolls to History and flips the highlights so only the History
                        // icon shows as active.
                        mViewPager.setCurrentItem(0, true);
                        historyIcon.setState(true);
                        homeIcon.setState(false);

                    }
                });
                homeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mViewPager.setCurrentItem(1, true);
                        historyIcon.setState(false);
                        homeIcon.setState(true);

                    }
                });
                ivSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Stores the current tab before replacing, so onResume restores it on
                        // return; getArguments must be non-null, which holds when the fragment
                        // came from getInstance.
                        getArguments().putInt("tabIndex", tabIndex);

                        // Added to the back stack so pressing back brings this fragment back and
                        // runs its onResume.
                        getFragmentManager().beginTransaction().replace(R.id.gartania_main_container, SettingsMe.getInstance()).addToBackStack("").commit();

                    }
                });

                ivSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getArguments().putInt("tabIndex", tabIndex);


                        getFragmentManager().beginTransaction().replace(R.id.gartania_main_container, Support.getHome()).addToBackStack("").commit();

                    }
                });
                linearLayout.addView(historyIcon);
                linearLayout.addView(homeIcon);

                return view;
            }

            /**
             * Builds the tag FragmentPagerAdapter gives its pages, e.g. pager id 7 and index 1
             * give android:switcher:7:1.
             */
            private String getFragmentName(int viewPagerId, int index) {
                return "android:switcher:" + viewPagerId + ":" + index;
            }

            @Override
            public void onResume() {
                super.onResume();

                // Defaults to 1 (Home) only when there are no arguments; a bundle without the key
                // yields 0, so getInstance(0) or an empty bundle shows History.
                tabIndex = getArguments()!=null?getArguments().getInt("tabIndex"):1;
                mViewPager.setCurrentItem(tabIndex);


            }

            @Override
            public void onPause() {
                super.onPause();
                // Saves the tab so a later onResume on this shared instance restores it; like the
                // click handlers, this assumes arguments exist.
                getArguments().putInt("tabIndex", tabIndex);
            }

            @Override
            public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);

                // Uses the child fragment manager because the pages are nested inside this
                // fragment; add order fixes the positions the icons and the switch rely on.
                GartaNiaViewPageAdapter gartaNiaViewPageAdapter = new GartaNiaViewPageAdapter(getChildFragmentManager());
                gartaNiaViewPageAdapter.add(History.getInstance());
                gartaNiaViewPageAdapter.add(Home.getInstance());
                mViewPager.setAdapter(gartaNiaViewPageAdapter);
                ((GartaNiaApplication) getActivity().getApplication()).setUIPager(mViewPager);

            }
        }
    }

    public static class GartaNiaViewPageAdapter extends FragmentPagerAdapter implements Serializable {
        private List<Fragment> _fragmentCollection = new ArrayList<>();

        /**
         * Keeps the passed list itself, so later add calls also change the caller's list.
         */
        public GartaNiaViewPageAdapter(FragmentManager fm, List<Fragment> _fragmentCollection) {
            super(fm);
            this._fragmentCollection = _fragmentCollection;
        }

        public GartaNiaViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment) {
            _fragmentCollection.add(fragment);
        }

        /**
         * Returns the stored instance; FragmentPagerAdapter calls this only when its manager has
         * no fragment tagged for the position, and an index past the list throws
         * IndexOutOfBoundsException.
         */
        @Override
        public Fragment getItem(int position) {
            return _fragmentCollection.get(position);
        }

        @Override
        public int getCount() {
            return _fragmentCollection.size();
        }
    }

    /**
     * Throws NullPointerException for a null view or when the view has no refreshView child;
     * otherwise sets three progress colors and returns the found layout.
     */
    public static SwipeRefreshLayout initSwipeRefreshLayout(View view) {
        if (view == null)
            throw new NullPointerException("View is NULL");
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshView);
        if (mSwipeRefreshLayout == null)
            throw new NullPointerException("Swipe Refresh Layout is NULL");
        // the values are color resource ids, not color ints
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.toolbar_bottom,
                R.color.bottom_icon_text,
                R.color.button_color);
        return mSwipeRefreshLayout;
    }
}

package co.gartania.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.utils.UserInterface;

/**
 * Shows how to reach support: the contact address and website of the terms screens.
 */
public final class SupportFragment extends Fragment {

    private final String TAG = "GartaNia Support UserInterface";

    private ImageView ivBack;
    private TextView tvSupport;
    public TextView topBarTitle;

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
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.support, container, false);

        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        tvSupport = (TextView) view.findViewById(R.id.tv_support);
        topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

        if (GartaNiaApplication.isSDK)
            topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.top_bar_title_size_sdk));

        // The layout links the address and the website (autoLink).
        tvSupport.setText("If you have any questions or comments, or would like to register a complaint, "
                + "please feel free to contact us at support@brightpath.example. We endeavor to review "
                + "and reply promptly to each comment sent to us.\n\nWebsite: www.brightpath.example");

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the entry that showed this screen; with an empty back stack nothing
                // happens.
                getFragmentManager().popBackStackImmediate();
            }
        });

        return view;
    }

}

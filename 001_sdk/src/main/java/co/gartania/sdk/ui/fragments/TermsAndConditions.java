/*
 * Supplies one shared fragment that shows fixed legal text with tappable links and a back button.
 * getInstance hands out the same static instance on every call, so each onCreateView rebinds the
 * public view fields to the newest inflated layout. onCreateView inflates the layout, looks up
 * four text views and the button, and fills each text view by parsing an HTML string with
 * Html.fromHtml and enabling LinkMovementMethod so its anchors respond to taps. The back button
 * pops the back stack at once, then removes this same instance through the application object's
 * child fragment manager, and onPause clears any snackbar.
 */
package co.gartania.sdk.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.utils.UserInterface;

/**
 * Never instantiated, since its constructor is private; it only exposes the static accessor and
 * the nested holder class.
 */
public class TermsAndConditions {
    private final String TAG = "Brightpath Terms and Conditions";


    /**
     * Returns the one fragment held in Singleton; Java creates it when Singleton is first
     * initialized, and every later caller, from any screen, receives that same object along with
     * whatever state it still holds.
     */
    public static Fragment getInstance(){
        return Singleton.mInstance;
    }
    public static class Singleton {
        /**
         * The lint warning is suppressed because a static field holding a fragment can keep its
         * context and views alive for as long as the class is loaded.
         */
        @SuppressLint("StaticFieldLeak")
        public static final Fragment mInstance = new TermsAndConditionsFragment();

        public static class TermsAndConditionsFragment extends Fragment {

            /**
             * Public and reassigned in each onCreateView; between a destroyed view and the next
             * inflation they still point at the old views.
             */
            public TextView tvTandC, tvScope, tvScope1, tvContactUsTc;

            private final String TAG = "Brightpath Terms and Conditions UserInterface";
            private Button ivBack;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Nullable
            @Override
            public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
                // Inflated with no parent, so the root element's layout_ attributes are not
                // resolved against a container; the fragment manager attaches the returned view
                // itself.
                final View view = inflater.inflate(R.layout.terms_and_conditions, null);

                // Each ID must exist in terms_and_conditions; a missing one makes findViewById
                // return null, and the first call on that field throws a NullPointerException.
                ivBack = (Button) view.findViewById(R.id.b_back);
                tvScope = (TextView) view.findViewById(R.id.tv_scope);
                tvScope1 = (TextView)view.findViewById(R.id.tv_scope1);
                tvTandC = (TextView) view.findViewById(R.id.tv_tandc);
                tvContactUsTc = (TextView)view.findViewById(R.id.tv_contactus);


                // Each text view needs LinkMovementMethod for the URLSpans created by
                // Html.fromHtml to react to taps; without it the links render but do nothing.
                tvTandC.setClickable(true);
                tvTandC.setMovementMethod(LinkMovementMethod.getInstance());
                String tandTtext = "Thank you for downloading Brightpath mobile application, " +
                        "and/or for visiting the website located " +
                        "<a href='http://www.brightpath.example'>www.brightpath.example</a> " +
                        "and/or for using any of our services that links to and utilizes this " +
                        "Terms and Conditions and Privacy Policy (all platforms collectively referred to " +
                        "as the \"Services\"). The Services are property of Brightpath, Inc. (\"Company\",\"we\",\"our\", " +
                        "or \"us\") that makes available Services to users.";
                // Html.fromHtml turns the anchor tag into a link span and drops the markup, so
                // only the visible text appears.
                tvTandC.setText(Html.fromHtml(tandTtext));

                tvScope.setClickable(true);
                tvScope.setMovementMethod(LinkMovementMethod.getInstance());

                String scopetext = "These Terms and Conditions apply to you when you: access, view, download, or " +
                        "otherwise use any page on the Services other than the home page located at www.brightpath.example. " +
                        "By engaging in these actions, you acknowledge and agree that you (a) have read, " +
                        "understand, and agree to be bound by these Terms and Conditions in their entirety; " +
                        "(b) consent to the use of electronic signatures, contracts, orders, and other records, " +
                        "and to the electronic delivery of notices, policies, and records of transactions initiated " +
                        "or completed through the Services or through any other interactions with Company; and " +
                        "(c) waive any rights or requirements under any statutes, regulations, rules, ordinances, " +
                        "or other laws in any jurisdiction which require (i) an original signature, " +
                        "(ii) delivery or retention of non-electronic records, or (iii) payments or the " +
                        "granting of credits in ways other than through electronic means. " +
                        "The Services are available only to individuals that are at least thirteen (13) years of age and " +
                        "that can enter into legally binding contracts under applicable law. If you are under thirteen (13) " +
                        "years of age or do not agree to these Terms and Conditions in their entirety, do not access, " +
                        "view, download, or otherwise use any page on the Services other than the home page located at " +
                        "<a href='http://www.brightpath.example'>www.brightpath.example</a>. ";
                tvScope.setText(Html.fromHtml(scopetext));

                tvScope1.setClickable(true);
                tvScope1.setMovementMethod(LinkMovementMethod.getInstance());

                String scopetext1 = "The Company Privacy Policy (\"Privacy Policy\") is part of these Terms and Conditions and is " +
                        "incorporated herein by this reference. By accepting these Terms and Conditions you agree to the " +
                        "collection and use of your information by the Services as described in the Privacy Policy. " +
                        "Click <a href='http:// www.brightpath.example/privacypolicy'>www.brightpath.example/privacypolicy</a> to view " +
                        "the Privacy Policy.";

                tvScope1.setText(Html.fromHtml(scopetext1));

                tvContactUsTc.setClickable(true);
                tvContactUsTc.setMovementMethod(LinkMovementMethod.getInstance());

                String contactusTtext = "Our \"Contact Us\" page contains information that allows you to contact us " +
                        "directly with any questions or comments that you may have. We endeavor to review and reply " +
                        "promptly to each comment sent to us. If you have any questions about these Terms and Conditions" +
                        " or the practices of Company, or if you would like to register a complaint, notify " +
                        "Company of a dispute, notify Company of inaccurate or misleading information, please feel free " +
                        "to contact us at <a href='http://support@brightpath.example'>support@brightpath.example</a>, or at:";
                tvContactUsTc.setText(Html.fromHtml(contactusTtext));

                // Back pops synchronously first, then removes this instance through a second
                // manager reached via the application object; that removal is committed
                // asynchronously.
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStackImmediate();
                        ((GartaNiaApplication) v.getContext().getApplicationContext()).getChildFragmentManager().beginTransaction().remove(TermsAndConditions.getInstance()).commit();
                    }
                });

                return view;
            }

            @Override
            public void onPause() {
                super.onPause();
                // Clears a snackbar shown over this screen so it does not remain after the user
                // leaves.
                UserInterface.dismissSnack();
            }
        }


    }

    private TermsAndConditions(){

    }
}

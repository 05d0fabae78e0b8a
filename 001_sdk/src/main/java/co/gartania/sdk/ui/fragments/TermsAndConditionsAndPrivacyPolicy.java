/*
 * Supplies one shared fragment that shows the combined terms and privacy policy text, with
 * tappable links and a back button. getInstance returns the static instance created when Singleton
 * is first initialized, so every caller shares one object whose public view fields are rebound on
 * each onCreateView. onCreateView inflates terms_conditions_pp, binds eight text views and the
 * button, then for each text view enables LinkMovementMethod and sets the result of Html.fromHtml
 * on a fixed HTML string. The back button only pops the back stack, and onPause clears any
 * snackbar through UserInterface. Singleton also carries a public static PaymentMethodResponse
 * array that starts null.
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
import co.gartania.sdk.pojo.PaymentMethodResponse;
import co.gartania.sdk.utils.UserInterface;

/**
 * Never instantiated because its constructor is private; access goes only through getInstance.
 */
public class TermsAndConditionsAndPrivacyPolicy {
    private final String TAG = "Brightpath Terms and Conditions";


    /**
     * Same object on every call; any state left on it, such as a destroyed view's field
     * references, carries over to the next use.
     */
    public static Fragment getInstance(){
        return Singleton.mInstance;
    }
    public static class Singleton {

        /**
         * Public, static and initially null; any code can replace it, and whatever it holds stays
         * reachable as long as the class is loaded, independent of this fragment's lifecycle.
         */
        public static PaymentMethodResponse[] paymentResponseObject = null;
        /**
         * Lint is silenced because a static fragment can hold onto its context and views beyond
         * one activity.
         */
        @SuppressLint("StaticFieldLeak")
        public static final Fragment mInstance = new TermsAndConditionsAndPrivacyPolicyFragment();

        /**
         * Public static nested class so the fragment framework can recreate it through its
         * no-argument constructor; normal use goes through the single instance above.
         */
        public static class TermsAndConditionsAndPrivacyPolicyFragment extends Fragment {

            /**
             * Public view fields, reassigned each time onCreateView inflates a new layout.
             */
            public TextView tvTandC, tvScope,tvScope1, tvContactUsTc;
            public TextView tvPrivacyPolicy,tvMarketingOutput,tvChildrenPp,tvContactsPp;
            private final String TAG = "Brightpath Terms and Conditions UserInterface";
            private Button ivBack;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Nullable
            @Override
            public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
                // Inflated without a parent, so root layout_ attributes are not resolved against a
                // container; the fragment manager adds the returned view to it.
                final View view = inflater.inflate(R.layout.terms_conditions_pp, null);

                // All nine IDs must exist in terms_conditions_pp: findViewById returns null for a
                // missing one, and the first setClickable or setOnClickListener call on it throws
                // a NullPointerException.
                tvScope = (TextView) view.findViewById(R.id.tv_scope);
                tvScope1 = (TextView)view.findViewById(R.id.tv_scope1);
                tvTandC = (TextView) view.findViewById(R.id.tv_tandc);
                tvContactUsTc = (TextView)view.findViewById(R.id.tv_contactus);
                tvPrivacyPolicy = (TextView)view.findViewById(R.id.tv_privacypolicy);
                tvMarketingOutput = (TextView)view.findViewById(R.id.tv_marketingoutput);
                tvChildrenPp = (TextView)view.findViewById(R.id.tv_children);
                tvContactsPp = (TextView)view.findViewById(R.id.tv_contacts_pp);
                ivBack = (Button) view.findViewById(R.id.b_back);



                // Without LinkMovementMethod the spans that Html.fromHtml creates from anchor tags
                // would be drawn but would not respond to taps.
                tvTandC.setClickable(true);
                tvTandC.setMovementMethod(LinkMovementMethod.getInstance());
                String tandTtext = "Thank you for downloading Brightpath mobile application, " +
                        "and/or for visiting the website located " +
                        "<a href='http://www.brightpath.example'>www.brightpath.example</a> " +
                        "and/or for using any of our services that links to and utilizes this " +
                        "Terms and Conditions and Privacy Policy (all platforms collectively referred to " +
                        "as the \"Services\"). The Services are property of Brightpath, Inc. (\"Company\",\"we\",\"our\", " +
                        "or \"us\") that makes available Services to users.";
                // The terms paragraphs repeat the other terms fragment's text, so a change to the
                // wording has to be made in both places to keep the two screens matching.
                tvTandC.setText(Html.fromHtml(tandTtext));

                tvScope.setClickable(true);
                tvScope.setMovementMethod(LinkMovementMethod.getInstance());

                // Only the final anchor becomes a link span; the earlier address written as bare
                // text gets no span from Html.fromHtml.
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

                // Html.fromHtml keeps the anchor's href exactly as written, and the resulting link
                // span opens that target with a view intent when tapped.
                tvScope1.setText(Html.fromHtml(scopetext1));

                tvContactUsTc.setClickable(true);
                tvContactUsTc.setMovementMethod(LinkMovementMethod.getInstance());

                String contactusTtext = "Our \"Contact Us\" page contains information that allows you to contact us " +
                        "directly with any questions or comments that you may have. We endeavor to review and reply " +
                        "promptly to each comment sent to us. If you have any questions about these Terms and Conditions" +
                        " or the practices of Company, or if you would like to register a complaint, notify " +
                        "Company of a dispute, notify Company of inaccurate or misleading information, please feel free " +
                        "to contact us at <a href='http://support@brightpath.example'>support@brightpath.example</a>, or at:";
                // The anchor's displayed text and its href are separate, so a tap opens the href
                // rather than whatever text is shown.
                tvContactUsTc.setText(Html.fromHtml(contactusTtext));

                tvPrivacyPolicy.setClickable(true);
                tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

                // Html.fromHtml decodes the &amp; entity, so the screen shows a plain ampersand
                // between Privacy Policy and Terms.
                String ppTtext = "Thank you for downloading Brightpath mobile application, " +
                        "and/or for visiting the website located at <a href='http://www.brightpath.example'>www.brightpath.example</a> " +
                        "and/or for using any of our services that links to and " +
                        "utilizes this Privacy Policy and Terms &amp; Conditions " +
                        "(all platforms collectively referred to as the \"Services\"). " +
                        "The Services are property of Brightpath, Inc. (\"Company\", \"we\", \"our\", or \"us\") " +
                        "that enables end-user (\"Visitors\") to use the Services hereunder. " +
                        "This Privacy Policy describes the ways in which Company collects, " +
                        "uses, and discloses information about you when you access and/or utilize the Services. " +
                        "By accessing, viewing, downloading, or otherwise using the Services, " +
                        "you consent to the collection, use, and disclosure of your information as set forth in " +
                        "this Privacy Policy, now and as amended or modified by us.";

                // Sets the parsed privacy introduction, whose single anchor becomes a tappable
                // link span.
                tvPrivacyPolicy.setText(Html.fromHtml(ppTtext));

                tvMarketingOutput.setClickable(true);
                tvMarketingOutput.setMovementMethod(LinkMovementMethod.getInstance());

                // A single anchor tag; the trailing period sits outside it, so tapping the period
                // opens nothing.
                String marketingTtext = "You also may, at any time, notify Company that you do not wish to have " +
                        "Company disclose your information to third parties for the purposes of sending " +
                        "you marketing offers and promotions by visiting " +
                        "<a href='http://www.brightpath.example/privacypolicy'>www.brightpath.example/privacypolicy</a>.";

                tvMarketingOutput.setText(Html.fromHtml(marketingTtext));

                tvChildrenPp.setClickable(true);
                tvChildrenPp.setMovementMethod(LinkMovementMethod.getInstance());

                // The &#39; entity is decoded by Html.fromHtml into an apostrophe, so the view
                // shows children's.
                String childrenPpTtext = "Company is very sensitive to the issue of children&#39;s privacy. " +
                        "The Services, as well as its products and services, are not developed for or " +
                        "directed at children. Visitors under thirteen (13) years of age are not eligible " +
                        "to use the Services and we do not knowingly solicit or collect personal " +
                        "information from any Visitor that we actually know is under the age of thirteen (13). " +
                        "Company encourages parents and guardians to spend time online with their " +
                        "children and to participate and monitor the interactive activities of their children. " +
                        "If you believe that your child has provided Company with any personally " +
                        "identifiable information without your consent, please e-mail us at " +
                        "<a href='http://www.support@brightpath.example'>support@brightpath.example</a>.";

                tvChildrenPp.setText(Html.fromHtml(childrenPpTtext));

                tvContactsPp.setClickable(true);
                tvContactsPp.setMovementMethod(LinkMovementMethod.getInstance());

                // Here the closing period is inside the anchor, so it is part of the tappable
                // text, unlike in the marketing paragraph.
                String contactsTtext = "You also may, at any time, notify Company that you do not wish to have " +
                        "Company disclose your information to third parties for the purposes of sending " +
                        "you marketing offers and promotions by visiting " +
                        "<a href='http://www.support@brightpath.example'>support@brightpath.example.</a> or at:";

                tvContactsPp.setText(Html.fromHtml(contactsTtext));

                // Back only pops the back stack; unlike the other terms fragment, it does not also
                // remove this instance through the application's child fragment manager.
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // popBackStackImmediate runs the pop synchronously and returns false when
                        // there is nothing to pop, in which case this screen stays visible.
                        getFragmentManager().popBackStackImmediate();

                    }
                });

                return view;
            }

            @Override
            public void onPause() {
                super.onPause();
                // Dismisses a snackbar left from this screen so it does not persist after
                // navigating away.
                UserInterface.dismissSnack();
            }
        }


    }

    private TermsAndConditionsAndPrivacyPolicy(){

    }


}

/*
 * Shows a fixed privacy policy as four HTML-formatted text blocks, whose anchor tags become
 * tappable links, plus a back button. Each block follows the same steps: make the view clickable,
 * attach LinkMovementMethod so link taps are routed, convert the string with Html.fromHtml and set
 * it. Back is handed to PrivacyPolicyBackListener, and pausing clears any open snackbar.
 */
package co.gartania.sdk.ui.fragments;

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
import co.gartania.sdk.utils.UserInterface;

public final class PrivacyPolicyFragment extends Fragment {

	private final String TAG = "Acme Privacy Policy UserInterface";
	/**
	 * Public so other code can reach the text views, which stay null until onCreateView has run.
	 */
	public TextView tvPrivacyPolicy;
	public TextView tvMarketingOutput;
	public TextView tvChildrenPp;
	public TextView tvContactsPp;
	private Button ivBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		// Inflated with no parent, so the container's layout parameters are not applied to the
		// root view.
		View view = inflater.inflate(R.layout.privacy_policy, null);
		ivBack = (Button) view.findViewById(R.id.b_back);
		tvPrivacyPolicy = (TextView) view.findViewById(R.id.tv_privacypolicy);
		tvMarketingOutput = (TextView) view
				.findViewById(R.id.tv_marketingoutput);
		tvChildrenPp = (TextView) view.findViewById(R.id.tv_children);
		tvContactsPp = (TextView) view.findViewById(R.id.tv_contacts_pp);

		tvPrivacyPolicy.setClickable(true);
		// Without LinkMovementMethod the anchors would render as styled text but not respond to
		// taps.
		tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		// Entities like &amp; and &#39; are decoded by Html.fromHtml, so the raw text must stay
		// HTML-escaped.
		String ppTtext = "Thank you for downloading Acme mobile application, and/or for visiting the website located at <a href='http://www.acme.example'>www.acme.example</a> and/or for using any of our services that links to and utilizes this Privacy Policy and Terms &amp; Conditions (all platforms collectively referred to as the \"Services\"). "
				+ "The Services are property of Acme, Inc. (\"Company\", \"we\", \"our\", or \"us\") that enables end-user (\"Visitors\") to use the Services hereunder. "
				+ "This Privacy Policy describes the ways in which Company collects, uses, and discloses information about you when you access and/or utilize the Services. "
				+ "By accessing, viewing, downloading, or otherwise using the Services, you consent to the collection, use, and disclosure of your information as set forth in this Privacy Policy, "
				+ "now and as amended or modified by us.";

		// fromHtml turns the anchor tag into a URLSpan, which LinkMovementMethod opens on tap.
		tvPrivacyPolicy.setText(Html.fromHtml(ppTtext));

		tvMarketingOutput.setClickable(true);
		tvMarketingOutput.setMovementMethod(LinkMovementMethod.getInstance());
		// The marketing block carries one anchor, so this view gets one tappable link.
		String marketingTtext = "You also may, at any time, notify Company that you do not wish to have Company disclose your information to third parties for the purposes of sending you marketing offers and promotions by visiting <a href='http://www.acme.example/privacypolicy'>www.acme.example/privacypolicy</a>.";

		tvMarketingOutput.setText(Html.fromHtml(marketingTtext));

		// The children and contacts blocks repeat the same clickable, link-routing and fromHtml
		// steps as the first block.
		tvChildrenPp.setClickable(true);
		tvChildrenPp.setMovementMethod(LinkMovementMethod.getInstance());
		String childrenPpTtext = "Company is very sensitive to the issue of children&#39;s privacy. The Services, as well as its products and services, are not developed for or directed at children. Visitors under thirteen (13) years of age are not eligible to use the Services and we do not knowingly solicit or collect personal information from any Visitor that we actually know is under the age of thirteen (13). Company encourages parents and guardians to spend time online with their children and to participate and monitor the interactive activities of their children. If you believe that your child has provided Company with any personally identifiable information without your consent, please e-mail us at <a href='http://www.support@acme.example'>support@acme.example</a>.";
		tvChildrenPp.setText(Html.fromHtml(childrenPpTtext));

		tvContactsPp.setClickable(true);
		tvContactsPp.setMovementMethod(LinkMovementMethod.getInstance());
		String contactsTtext = "You also may, at any time, notify Company that you do not wish to have Company disclose your information to third parties for the purposes of sending you marketing offers and promotions by visiting <a href='http://www.support@acme.example'>support@acme.example.</a> or at:";
		tvContactsPp.setText(Html.fromHtml(contactsTtext));
		
		// Back goes through a separate listener that also removes the shared fragment instance.
		ivBack.setOnClickListener(new PrivacyPolicyBackListener(PrivacyPolicyFragment.this));

		return view;
	}

    @Override
    public void onPause(){
        super.onPause();
        // Dismisses any snackbar left open so it does not stay on screen after this one.
        UserInterface.dismissSnack();
    }
}

/*
 * Gives out one shared PrivacyPolicyFragment, built when the nested Singleton class loads. The
 * private constructor blocks instances.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

public class PrivacyPolicy {
	private final String TAG = "Acme Privacy Policy";

	public static class Singleton {
		public static final Fragment mInstance = new PrivacyPolicyFragment();

	}

	public static Fragment getInstance() {
		return Singleton.mInstance;
	}

	private PrivacyPolicy() {}
}

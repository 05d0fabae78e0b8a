/*
 * Handles the home screen's start/stop button by checking, in order, for an internet connection,
 * no Wi-Fi, a VPN helper, and a data limit set on the dial. If the limit is above a positive
 * remaining plan, it only offers to lower the dial. If the VPN state is non-null and not DISABLED,
 * the click ends the running session after a confirmation. The confirmation adds a minimum-fee
 * note when the consumed amount is 1 or less. Otherwise it shows the limit and prices and, once
 * confirmed, starts the VPN through the fragment's prepareVpnService.
 */
package co.gartania.sdk.ui.fragments;

import android.content.DialogInterface;
import android.view.View;

import co.gartania.sdk.utils.ConnectionUtils;
import co.gartania.sdk.utils.UserInterface;

import org.strongswan.android.logic.VpnStateService;

class OnBtnClick implements View.OnClickListener {
    /**
     * Every value is read from this fragment at click time: its session, remaining plan, dial,
     * labels and application.
     */
    final HomeFragment fragment;

    OnBtnClick(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (ConnectionUtils.isConnectedToInternet(fragment.getActivity())) {
            if (!ConnectionUtils.isWifiConnected(fragment.getActivity())) {
                // If the application has no VPN helper, the click does nothing and shows no
                // message.
                if (fragment.gartaniaApplication.getVpnOperationHelper() != null) {
                    if (fragment.thisSession.getMaxDataLimit() > 0) {
                        // If the chosen limit exceeds the remaining plan, the user is offered the
                        // plan size instead. For example, with 50 MB left and a limit of 80,
                        // confirming sets the dial, and so the limit, to 50.
                        if (fragment.dataPlanLeft > 0 && fragment.thisSession.getMaxDataLimit() > fragment.dataPlanLeft) {
                            UserInterface.showOkCancelAlert(fragment.getActivity(), "Info", "Your data plan has only " + fragment.dataPlanLeft + " MBs left. Set " + fragment.dataPlanLeft + " as limit?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Confirming only moves the dial. No session starts,
                                            // so the user has to press the button again.
                                            fragment.seekArc.setProgress(fragment.dataPlanLeft);
                                        }
                                    });
                        } else {
                            // A non-null state other than DISABLED is treated as a running
                            // session, so the click leads to ending it.
                            if (fragment.gartaniaApplication.getVpnOperationHelper().getState() != null && fragment.gartaniaApplication.getVpnOperationHelper().getState() != VpnStateService.State.DISABLED) {
                                // The mbs_purchased text is parsed and rounded to three places. A
                                // value above 1 gets the plain confirmation; for example, "0.85"
                                // or "1.0" gets the courtesy alert with the fee note.
                                if (UserInterface.round(Double.parseDouble(fragment.mbs_purchased.getText().toString().trim()), 3) > 1) {
                                    AlertDialog.getInstance("Confirmation", "Are you sure you want to \n end the session?",
                                            "", "", false, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AlertDialog.dismiss();
                                                    // The VPN is stopped first, and then operate is
                                                    // called with the same session and activity. Both
                                                    // end-session dialogs run this same pair of calls.
                                                    fragment.gartaniaApplication.getVpnOperationHelper().stopVPN();
                                                    fragment.gartaniaApplication.getVpnOperationHelper().operate(fragment.thisSession, fragment.getActivity());
                                                }
                                            }).show(fragment.getChildFragmentManager(), null);
                                } else {
                                    AlertDialog.getInstance("Courtesy Alert", "You have consumed very little data.\nAre you sure you want to end the session?",
                                            "Note: A minimum fee of $0.99 will be charged for the session.", "", true, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AlertDialog.dismiss();
                                                    fragment.gartaniaApplication.getVpnOperationHelper().stopVPN();
                                                    fragment.gartaniaApplication.getVpnOperationHelper().operate(fragment.thisSession, fragment.getActivity());
                                                }
                                            }).show(fragment.getChildFragmentManager(), null);
                                }
                            } else {
                                // No session is running, so the dialog shows the session's limit
                                // and cost per MB with a fixed service-charge line. Confirming
                                // calls prepareVpnService.
                                AlertDialog.getInstance("Confirmation", "Max. Data Limit:" + fragment.thisSession.getMaxDataLimit(), "Cost/MB:" + fragment.thisSession.getCostPerMb(),
                                        "Service Charge/Session : $ 0.49", false, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog.dismiss();
                                                fragment.prepareVpnService();
                                            }
                                        }).show(fragment.getChildFragmentManager(), null);
                            }
                        }
                    } else {
                        // A limit of 0 or less means the dial has not been set. This snackbar is
                        // attached to root_layout, not to the fragment's view.
                        UserInterface.showSnack("Please rotate the dialer to set max. data limit", false,
                                fragment.root_layout, "", null);
                    }
                }
            } else {
                // Sessions start only on a cellular network, so an active Wi-Fi connection blocks
                // the click.
                UserInterface.showSnack("Please disable your wifi connection. You can only start a session on cellular network.", false,
                        fragment.getView(), "", null);
            }
        } else {
            UserInterface.showSnack("No internet connectivity.", true,
                    fragment.getView(), "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry performs a click on the fragment's connect_disconnect view. If
                            // that view carries this listener, all the checks run again.
                            fragment.connect_disconnect.performClick();
                        }
                    }
            );
        }
    }
}

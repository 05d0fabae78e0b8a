/*
 * Static holder for a reusable alert DialogFragment. getInstance packs the title, three text lines
 * and a warning flag into arguments and stores the yes-button listener in a static field.
 * onCreateDialog reads both back when the dialog is built and wires the two buttons. Because the
 * listener is static and read at build time, the latest getInstance call decides what the yes
 * button does.
 */
package co.gartania.sdk.ui.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.gartania.sdk.R;

/**
 * alert displayed form any given point of time
 */
public class AlertDialog {
    public static class Singleton {
        /**
         * Read only inside onCreateDialog; a getInstance call made before the dialog is built
         * replaces the listener it will get.
         */
        public static View.OnClickListener onClickListener = null;
        /**
         * Created at class load and replaced only when getInstance finds it already added.
         */
        private static DialogFragment alertDialog = new AlertDialogFragment();

        public static class AlertDialogFragment extends DialogFragment {

            /**
             * Refilled from the arguments on every onCreateDialog, so values from an earlier alert
             * do not carry over.
             */
            public String title;
            public boolean isWarning;
            public String line3;
            public String line2;
            public String line1;

            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Uses the CustomDialog style and a transparent window background, with the size
                // set to wrap content and centred.
                Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
                View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog, null);
                Drawable d = new ColorDrawable(Color.TRANSPARENT);
                dialog.getWindow().setBackgroundDrawable(d);
                dialog.getWindow().setContentView(view);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
                dialog.setCanceledOnTouchOutside(true);
                TextView dialogTitle = (TextView) view.findViewById(R.id.textView_title);
                TextView dialogLine1 = (TextView) view.findViewById(R.id.line_1);
                TextView dialogLine2 = (TextView) view.findViewById(R.id.line_2);
                TextView dialogLine3 = (TextView) view.findViewById(R.id.line_3);
                ImageView headerImage = (ImageView) view.findViewById(R.id.iv_head);
                Button cancel = (Button) view.findViewById(R.id.alert_cancel);
                Button yes = (Button) view.findViewById(R.id.alert_yes);
                // Without arguments these fall back to false and empty strings.
                isWarning = getArguments()!=null?getArguments().getBoolean("iswarning"):false;
                title = getArguments()!=null?getArguments().getString("title"):"";
                line1 = getArguments()!=null?getArguments().getString("line1"):"";
                line2 = getArguments()!=null?getArguments().getString("line2"):"";
                line3 = getArguments()!=null?getArguments().getString("line3"):"";
                if (isWarning) {
                    headerImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.warning_icon));
                    dialogLine2.setTypeface(null, Typeface.ITALIC);
                    dialogLine2.setTextSize(10);
                }
                dialogTitle.setText(title);
                dialogLine1.setText(line1);
                if (!line2.matches("")) {
                    dialogLine2.setVisibility(View.VISIBLE);
                    dialogLine2.setText(line2);
                }
                if (!line3.matches("")) {
                    dialogLine3.setVisibility(View.VISIBLE);
                    dialogLine3.setText(line3);
                }
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel only closes the dialog; yes runs the shared listener, which must
                        // close the dialog itself, for example through dismiss().
                        getDialog().cancel();
                    }
                });
                yes.setOnClickListener(onClickListener);
                return dialog;
            }
        }
    }

    /**
     * Returns the shared fragment, so showing a second alert reuses the same object with new
     * arguments; while that fragment is still shown, a new one takes its place.
     */
    public static DialogFragment getInstance(String title, String line1, String line2, String line3, Boolean iswarning, View.OnClickListener okListener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("line1", line1);
        args.putString("line2", line2);
        args.putString("line3", line3);
        args.putBoolean("iswarning", iswarning);
        // An added fragment keeps its arguments, so the shown alert stays intact and a fresh
        // fragment receives the new values.
        if (Singleton.alertDialog.isAdded())
            Singleton.alertDialog = new Singleton.AlertDialogFragment();
        Singleton.alertDialog.setArguments(args);
        Singleton.onClickListener = okListener;
        return Singleton.alertDialog;
    }

    /**
     * Closes whichever fragment getInstance returned last.
     */
    public static void dismiss() {
        if (Singleton.alertDialog != null)
            Singleton.alertDialog.dismiss();
    }
}

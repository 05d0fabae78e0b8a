/*
 * Inflates the alert layout and removes itself when OK is tapped. The instance shown is the single
 * one held by Alert, so each time it is shown the same fragment object is reused and onCreateView
 * inflates a fresh view.
 */
package co.gartania.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.gartania.sdk.R;

/**
 * A plain alert over the current screen; OK removes it and leaves the screen below as it was.
 */
public final class AlertFragment extends Fragment {

    private final String TAG = "GartaNia Alert UserInterface";

    private Button bOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert, container, false);

        bOk = (Button) view.findViewById(R.id.b_ok);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only this fragment, through the manager it was added with. No back-stack
                // entry is made, and commit applies the change on a later pass of the main thread.
                getFragmentManager().beginTransaction().remove(AlertFragment.this).commit();
            }
        });

        return view;
    }

}

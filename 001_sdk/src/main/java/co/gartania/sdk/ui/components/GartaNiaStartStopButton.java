/*
 * Start/stop button that shows either its own GartaNiaState or a strongSwan VpnStateService.State.
 * It mirrors that state onto an optional GartaNiaSeekArc. The start look enables the arc with
 * green or arc_start colours. The stop look disables it with orange or arc_stop colours.
 * Transitional states disable both views. Every constructor calls changeState while seekArc is
 * still null, so only the button is styled then. Call setSeekArc first and then changeState again
 * for the arc to follow.
 */
package co.gartania.sdk.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import co.gartania.sdk.R;

import org.strongswan.android.logic.VpnStateService;

public class GartaNiaStartStopButton extends Button {

    /**
     * Only stores the reference; the arc gets its colours and enabled flag on the next changeState
     * call.
     */
    public void setSeekArc(GartaNiaSeekArc seekArc) {
        this.seekArc = seekArc;
    }

    private GartaNiaSeekArc seekArc;

    public enum GartaNiaState {
        START,
        STOP,
        LOADING,
        DISABLED
    }

    private boolean isStart = true;


    public GartaNiaStartStopButton(Context context) {
        super(context);
        // Defaults to the START look; the text becomes "Start" and the button is enabled.
        changeState(GartaNiaState.START);

    }

    public GartaNiaStartStopButton(Context context, GartaNiaState state) {
        super(context);
        changeState(state);
    }

    public GartaNiaStartStopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeState(GartaNiaState.START);

    }

    public GartaNiaStartStopButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        changeState(GartaNiaState.START);

    }

    /**
     * The four-argument View constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(21)
    public GartaNiaStartStopButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        changeState(GartaNiaState.START);
    }

    @TargetApi(21)
    public void changeState(GartaNiaState state) {
        // START and STOP both leave the button enabled and differ in background, text and whether
        // the arc can be dragged.
        switch (state) {
            case START:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                setText("Start");
                this.setEnabled(true);
                if (seekArc != null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.green));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollergreen1));
                }
                break;

            case STOP:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                setText("Stop");
                this.setEnabled(true);
                if (seekArc != null) {
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.orange));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollered1));
                }
                break;

            // These two cases keep the current background and text and only disable the button and
            // the arc.
            case LOADING:
            case DISABLED:
                this.setEnabled(false);
                if (seekArc != null)
                    seekArc.setEnabled(false);
                break;
        }
    }

    @TargetApi(21)
    public void changeState(VpnStateService.State state) {
        // Unlike the GartaNiaState overload, this one never changes the text. CONNECTED gets the
        // stop look and DISABLED gets the start look. Any state not listed leaves both views as
        // they are, because the switch has no default.
        switch (state) {
            case CONNECTED:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                this.setEnabled(true);
                if (seekArc != null) {
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.arc_stop));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.scrubber_stop));
                }
                break;

            case DISABLED:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                this.setEnabled(true);
                if (seekArc != null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.arc_start));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.scrubber_start));
                }
                break;

            // While a connection is changing, both views are disabled so no new start or stop can
            // be issued.
            case CONNECTING:
            case DISCONNECTING:
                if (seekArc != null)
                    seekArc.setEnabled(false);
                this.setEnabled(false);
                break;
        }
    }
}

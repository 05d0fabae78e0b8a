/*
 * ImageView that shows the gartania_icon drawable and, when clicked, checks connectivity through
 * ConnectionUtils. Each of the three constructors sets the same drawable and installs the shared
 * click listener. When the device is offline, a click shows the "no Internet" toast; when it is
 * online, the click does nothing further here.
 */
package co.gartania.sdk.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import co.gartania.sdk.R;
import co.gartania.sdk.utils.ConnectionUtils;
import co.gartania.sdk.utils.UserInterface;

/**
 * Image button that shows the GartaNia icon and, when clicked, shows a toast if there is no internet
 * connection.
 */
public class GartaNiaButton extends ImageView {

    /**
     * Kept so the click listener can pass it to the connectivity check and the toast.
     */
    private final Context context;

    public GartaNiaButton(Context context) {
        super(context);
        this.context = context;
        setImageDrawable(context.getResources().getDrawable(R.drawable.gartania_icon));
        setOnClickListener(onClickListener);
    }

    public GartaNiaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setImageDrawable(context.getResources().getDrawable(R.drawable.gartania_icon));
        setOnClickListener(onClickListener);
    }

    public GartaNiaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setImageDrawable(context.getResources().getDrawable(R.drawable.gartania_icon));
        setOnClickListener(onClickListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Field initializers run right after super() and before each constructor body, so this
     * listener already exists when the constructors call setOnClickListener.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!ConnectionUtils.isConnectedToInternet(context)) {
                UserInterface.showToast(context, "Sorry, no Internet connectivity");
            }
        }
    };
}

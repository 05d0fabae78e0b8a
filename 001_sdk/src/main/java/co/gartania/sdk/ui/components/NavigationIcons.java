/*
 * Bottom-navigation item: inflates layout_bottom_icon into this LinearLayout and fills its title
 * and icon. setState then swaps between the normal and pressed drawables, with white or green
 * text. Both constructors store the two drawable ids before init, because setState reads them from
 * the fields. init gives the item zero width and weight 1, so items sharing a horizontal parent
 * split its width evenly.
 */
package co.gartania.sdk.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gartania.sdk.R;

public class NavigationIcons extends LinearLayout{

    /**
     * Kept for the colour lookups in setState.
     */
    private final Context context;
    private int drawableNormal;
    private int drawablePressed;
    private TextView mTextView;
    private ImageView mImageView;
    /**
     * Set only in init; later setState calls do not update it.
     */
    private boolean active;

    public NavigationIcons(Context context, String title, int drawableNormal, int drawablePressed) {
        super(context);
        this.context = context;
        this.drawableNormal = drawableNormal;
        this.drawablePressed = drawablePressed;
        init(context, title, drawableNormal, drawablePressed,false);
    }

    public NavigationIcons(Context context, String title, int drawableNormal, int drawablePressed, boolean isActive) {
        super(context);
        this.context = context;
        this.drawableNormal = drawableNormal;
        this.drawablePressed = drawablePressed;
        init(context, title, drawableNormal, drawablePressed,isActive);
    }

    private void init(Context context, String title, int drawableNormal, int drawablePressed, boolean isActive) {
        this.active = isActive;
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_icon, this);
        mTextView = (TextView) findViewById(R.id.textNavigation);
        mImageView = (ImageView) findViewById(R.id.imageNavigation);
        // The colour and image set here are replaced straight away by setState(active) below.
        mTextView.setTextColor(getResources().getColor(R.color.bottom_icon_text));
        mTextView.setText(title);
        mImageView.setImageResource(drawableNormal);
        setState(active);
        // Width 0 with weight 1: for example, four items in one horizontal LinearLayout each take
        // a quarter of its width.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        setLayoutParams(layoutParams);
    }


    /**
     * true if the active, false if not active
     * @param state
     */
    public void setState(boolean state) {
        // true shows drawablePressed with green text; false shows drawableNormal with white text.
        if (state) {
            mImageView.setImageResource(drawablePressed);
            mTextView.setTextColor(context.getResources().getColor(R.color.green));
        } else {
            mImageView.setImageResource(drawableNormal);
            mTextView.setTextColor(context.getResources().getColor(R.color.white));
        }
    }
}

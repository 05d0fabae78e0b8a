/*
 * Lists notification settings in a ListView and writes each switch change into the shared
 * Singleton.settingsResponse. Row 0 is the carrier group: its four sub-switches take their state
 * from the item's carrier status list, and clicking the row expands or collapses a details panel
 * with a slide animation. Other rows show a single main switch, and the row's position picks which
 * notification flag it sets. Any switch change also enables Singleton.tvSave, so both Singleton
 * fields must be set before a switch is toggled. Each getView call inflates a fresh row and
 * holder.
 */
package co.gartania.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.pojo.NotificationItems;
import co.gartania.sdk.ui.fragments.Notification.Singleton;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list itself, not a copy, so
     * getCount and getItem follow the caller's changes to it.
     */
    ArrayList<NotificationItems> notificationList = new ArrayList<NotificationItems>();
    /**
     * Loaded with slide_down here and reloaded by slide_down and slide_up, so it holds whichever
     * animation was loaded last.
     */
    Animation anim_2;

    public NotificationAdapter(Context context, ArrayList<NotificationItems> itemsArrayList) {
        mContext = context;
        notificationList = itemsArrayList;
        inflater = LayoutInflater.from(mContext);
        anim_2 = AnimationUtils.loadAnimation(context, R.anim.slide_down);
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public NotificationItems getItem(int i) {
        return notificationList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change when items shift.
        return i;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder = new ViewHolder();

        // The recycled view passed in is ignored and a new row is inflated every time, so switch
        // states and listeners are built from scratch on each call.
        view = inflater.inflate(R.layout.notification_row, viewGroup, false);
        viewHolder.listItem = (LinearLayout) view.findViewById(R.id.ll_list_item);                   //Main Title Layout
        viewHolder.listDetails = (LinearLayout) view.findViewById(R.id.ll_list_detailed);            //Details Layout
        viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);                            //Title TextView
        viewHolder.ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);                           //Arrow ImageView
        viewHolder.sMain = (Switch) view.findViewById(R.id.smain);                                   //Main Switch Button

        viewHolder.sForAnyKindOfActivity = (Switch) view.findViewById(R.id.s_foranykindofactivity);  //For any kind of activity
        viewHolder.sPlanLimitReached = (Switch) view.findViewById(R.id.s_planlimitreached);          //Plan Limit reached
        viewHolder.s90PlanLimitReached = (Switch) view.findViewById(R.id.s_90planlimitreached);
        viewHolder.sLotsOfData = (Switch) view.findViewById(R.id.s_lotsofdata);                      //Lots Of Data

        viewHolder.tvTitle.setText(getItem(pos).getTitle());

        // Entries 0 to 3 of the carrier status list set the four carrier switches in that order.
        // Extra entries are ignored, and a shorter list leaves the remaining switches as the
        // layout sets them. Other rows show the main switch, hide the arrow and take the switch
        // state from isStatus.
        if (pos == 0) {
            ArrayList<Boolean> carrierStatus = getItem(pos).getCarrierItemsStatus();
            for (int index = 0; index < carrierStatus.size(); index++) {
                if (index == 0) viewHolder.sForAnyKindOfActivity.setChecked(carrierStatus.get(index));
                else if (index == 1)
                    viewHolder.sPlanLimitReached.setChecked(carrierStatus.get(index));
                else if (index == 2)
                    viewHolder.s90PlanLimitReached.setChecked(carrierStatus.get(index));
                else if (index == 3) viewHolder.sLotsOfData.setChecked(carrierStatus.get(index));
            }
        } else {
            viewHolder.sMain.setVisibility(View.VISIBLE);
            viewHolder.ivArrow.setVisibility(View.GONE);
            viewHolder.sMain.setChecked(getItem(pos).isStatus());
        }


        // Only row 0 expands; clicks on other rows do nothing. isShown also needs the panel's
        // parents to be visible, and the arrow icon is swapped to match the new state.
        viewHolder.listItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pos == 0) {

                    if (viewHolder.listDetails.isShown()) {
                        viewHolder.listDetails.setVisibility(View.GONE);
                        viewHolder.ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rightarrow_icon));
                        slide_up(mContext, viewHolder.listDetails);

                    } else {
                        viewHolder.listDetails.setVisibility(View.VISIBLE);
                        viewHolder.ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_arrow_icon));
                        slide_down(mContext, viewHolder.listDetails);

                    }
                }
            }
        });

        // These listeners are attached after the setChecked calls above, so filling in the saved
        // state neither fires them nor enables the save view. Position picks the flag: 1 new
        // offers, 2 referral joins, 3 session ends, 4 card charged, 5 sound. Any other position
        // only enables saving.
        viewHolder.sMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                Singleton.tvSave.setEnabled(true);
                if (pos == 1)
                    Singleton.settingsResponse.getNotification().setForNewOffers(status);
                else if (pos == 2)
                    Singleton.settingsResponse.getNotification().setWhenRefrralJoins(status);
                else if (pos == 3)
                    Singleton.settingsResponse.getNotification().setWhenSessionEnds(status);
                else if (pos == 4)
                    Singleton.settingsResponse.getNotification().setWhenCardCharged(status);
                else if (pos == 5)
                    Singleton.settingsResponse.getNotification().setSound(status);
            }
        });

        // The four carrier listeners are attached on every row, and each writes its flag into the
        // carrier settings whatever the row's position.
        viewHolder.sForAnyKindOfActivity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                Singleton.tvSave.setEnabled(true);
                Singleton.settingsResponse.getNotification().getCarrier().setAnyKindOfActivity(status);
            }
        });
        viewHolder.sPlanLimitReached.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                Singleton.tvSave.setEnabled(true);
                Singleton.settingsResponse.getNotification().getCarrier().setPlanLimitReached(status);
            }
        });
        viewHolder.s90PlanLimitReached.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                Singleton.tvSave.setEnabled(true);
                Singleton.settingsResponse.getNotification().getCarrier().setPlan90Reached(status);
            }
        });
        viewHolder.sLotsOfData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                Singleton.tvSave.setEnabled(true);
                Singleton.settingsResponse.getNotification().getCarrier().setLotsOfDataLeft(status);
            }
        });


        return view;
    }


    /**
     * A plain holder made on each getView call; the click listener captures it to reach the
     * details panel and the arrow.
     */
    class ViewHolder {
        public LinearLayout listItem, listDetails;
        public TextView tvTitle;
        public ImageView ivArrow;
        public Switch sMain, sForAnyKindOfActivity, sPlanLimitReached, s90PlanLimitReached, sLotsOfData;
    }


    /**
     * Reloads the slide_down animation into anim_2, resets it, clears any running animation on v
     * and then starts it; a null view is skipped.
     */
    public void slide_down(Context ctx, View v) {
        anim_2 = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        if (anim_2 != null) {
            anim_2.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(anim_2);
            }
        }
    }

    /**
     * Same steps as slide_down, with the slide_up animation.
     */
    public void slide_up(Context ctx, View v) {
        anim_2 = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
        if (anim_2 != null) {
            anim_2.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(anim_2);
            }
        }
    }
}

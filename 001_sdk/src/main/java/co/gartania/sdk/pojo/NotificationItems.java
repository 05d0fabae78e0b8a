package co.gartania.sdk.pojo;

import java.util.ArrayList;

/**
 * One row of the notification settings list: a title, its switch, and for the carrier row the
 * switches of its sub-list (null for the other rows).
 */
public class NotificationItems {

    private String title;
    /**
     * Primitive, so off until set.
     */
    private boolean status;
    /**
     * Null for every row but the carrier row, so check before reading. It holds one entry per
     * switch of the sub-list.
     */
    private ArrayList<Boolean> carrierItemsStatus;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public ArrayList<Boolean> getCarrierItemsStatus() {
        return carrierItemsStatus;
    }

    public void setCarrierItemsStatus(ArrayList<Boolean> carrierItemsStatus) {
        this.carrierItemsStatus = carrierItemsStatus;
    }
}

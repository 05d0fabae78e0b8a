/*
 * Plain holder for one notification title with no Gson annotations; the field stays null until
 * set.
 */
package co.gartania.sdk.pojo;

public class NotificationObject {
    /**
     * Package-private, so code in the same package can read or write it without the accessors.
     */
    String notificationTitle;

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }
}

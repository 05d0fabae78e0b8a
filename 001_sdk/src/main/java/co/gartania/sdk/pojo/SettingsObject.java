package co.gartania.sdk.pojo;

/**
 * One row of the settings menu: its title and the drawable resource id of its icon.
 */
public class SettingsObject {

    private String title;
    /**
     * A drawable resource id; it stays 0 if never set, and 0 is no valid resource.
     */
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}

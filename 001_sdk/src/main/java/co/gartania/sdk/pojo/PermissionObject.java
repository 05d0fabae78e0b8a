package co.gartania.sdk.pojo;

/**
 * One row of the permission list: the permission, what it is for, and whether it is granted.
 */
public class PermissionObject {

    private String title;
    private String description;
    /**
     * Whether the permission is granted, as last set on this object; nothing here re-reads it from
     * the system.
     */
    private boolean status;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}

/*
 * Carries four Boolean flags parsed by Gson from a nested JSON object, which NotificationResponse
 * holds under its "gartaNia" key. Each flag stays null when its key is absent.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GartaNiaResponse {
    @SerializedName("lotsOfDataLeft")
    @Expose
    private Boolean lotsOfDataLeft;
    @SerializedName("plan90Reached")
    @Expose
    private Boolean plan90Reached;
    @SerializedName("planLimitReached")
    @Expose
    private Boolean planLimitReached;
    @SerializedName("anyKindOfActivity")
    @Expose
    private Boolean anyKindOfActivity;

    /**
     * Returns the wrapper so callers can tell a flag that was not sent (null) from false. Unboxing
     * a null here in a condition throws NullPointerException.
     */
    public Boolean getLotsOfDataLeft() {
        return lotsOfDataLeft;
    }

    public void setLotsOfDataLeft(Boolean lotsOfDataLeft) {
        this.lotsOfDataLeft = lotsOfDataLeft;
    }

    public Boolean getPlan90Reached() {
        return plan90Reached;
    }

    public void setPlan90Reached(Boolean plan90Reached) {
        this.plan90Reached = plan90Reached;
    }

    public Boolean getPlanLimitReached() {
        return planLimitReached;
    }

    public void setPlanLimitReached(Boolean planLimitReached) {
        this.planLimitReached = planLimitReached;
    }

    public Boolean getAnyKindOfActivity() {
        return anyKindOfActivity;
    }

    public void setAnyKindOfActivity(Boolean anyKindOfActivity) {
        this.anyKindOfActivity = anyKindOfActivity;
    }
}

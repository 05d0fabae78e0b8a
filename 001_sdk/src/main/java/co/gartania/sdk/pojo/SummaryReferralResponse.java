package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "referral" part of the profile: the user's referral code.
 */
public class SummaryReferralResponse {

    /**
     * Read by Gson from the "code" key; stays null when the reply has no such key.
     */
    @SerializedName("code")
    @Expose
    private String code;

    /**
     * @return The code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code The code
     */
    public void setCode(String code) {
        this.code = code;
    }
}

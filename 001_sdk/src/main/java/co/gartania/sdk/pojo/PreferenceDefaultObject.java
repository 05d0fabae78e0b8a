/*
 * Maps a "preferences" JSON object, held by SettingsResponseObject, into two Integer limits. The
 * JSON keys are snake_case ("data_limit", "time_limit").
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PreferenceDefaultObject {
    /**
     * Null when the key is absent. A fractional value such as 1.5 makes Gson fail to parse the
     * object.
     */
    @SerializedName("data_limit")
    @Expose
    private Integer dataLimit;
    @SerializedName("time_limit")
    @Expose
    private Integer timeLimit;

    public Integer getDataLimit() {
        return dataLimit;
    }

    public void setDataLimit(Integer dataLimit) {
        this.dataLimit = dataLimit;
    }

    public Integer getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(Integer timeLimit) {
        this.timeLimit = timeLimit;
    }
}

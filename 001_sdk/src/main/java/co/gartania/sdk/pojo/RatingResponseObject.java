package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The reply to rating a session: a status and the rating as stored.
 */
public class RatingResponseObject {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("rating")
    @Expose
    private RatingObject rating;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public RatingObject getRating() {
        return rating;
    }

    public void setRating(RatingObject rating) {
        this.rating = rating;
    }
}

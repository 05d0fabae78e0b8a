package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The rating given to a session: stars, comment, and whether the user gave it. Serializable, because
 * HistoryResponse and StopResponse hold it. The rating is sent as text and read back as a number.
 */
public class RatingObject implements Serializable {

    @SerializedName("rating")
    @Expose
    private Double rating;
    @SerializedName("comment")
    @Expose
    private String comment;
    /**
     * A Boolean, so an absent key is null, which is not the same as false.
     */
    @SerializedName("actual")
    @Expose
    private Boolean actual;

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getActual() {
        return actual;
    }

    public void setActual(Boolean actual) {
        this.actual = actual;
    }
}

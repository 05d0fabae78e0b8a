/*
 * Throwable carrying an HTTP-style status code and a user-facing message. The message comes from a
 * JSON body's "message" field when present and is otherwise looked up from the code.
 */
package co.gartania.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerError extends Throwable {

    String responseMessage;
    int responseCode;

    public ServerError(int statusCode) {
        responseCode = statusCode;
    }

    /**
     * A body that is not JSON or lacks "message" leaves responseMessage null, so
     * getResponseMessage falls back to the code table; a JSONException is only printed, not
     * rethrown.
     */
    public ServerError(int errorCode, String responseMessage) {
        responseCode = errorCode;
        try {
            JSONObject response = new JSONObject(responseMessage);
            if (response.has("message"))
                this.responseMessage = response.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The first call caches the looked-up text in responseMessage, and later calls return it
     * directly. Example: code 500 with body {"message":"Quota"} yields Quota, while code 500 with
     * a plain-text body yields Sorry, Internal server error.
     */
    public String getResponseMessage() {
        if(responseMessage!=null)return responseMessage;
        responseMessage = "";
        switch (responseCode) {
            // Codes 0 and 1 are not HTTP statuses; in this table they mean no connectivity and
            // timeout.
            case 0:
                responseMessage = "Sorry, no Internet connectivity";
                break;

            case 1:
                responseMessage = "Sorry, Request timed out";
                break;

            case 301:
                responseMessage = "Sorry, data you requested have been moved somewhere else";
                break;

            case 400:
                responseMessage = "Sorry, Bad request.";
                break;

            case 401:
                responseMessage = "Sorry, that was unauthorized";
                break;

            case 405:
                responseMessage = "Sorry, Not allowed";
                break;

            case 404:
                responseMessage = "Sorry, No data found";
                break;

            case 304:
                responseMessage = "Sorry, request not completed.";
                break;

            case 500:
                responseMessage = "Sorry, Internal server error";
                break;

            case 501:
                responseMessage = "Sorry, could not process that request";
                break;

            case 503:
                responseMessage = "Sorry, service unavailable";
                break;
            case 204:
                responseMessage = "Sorry, No data found";
                break;

            default:
                responseMessage = "Some error occurred.";
                break;

        }
        return responseMessage;
    }
}

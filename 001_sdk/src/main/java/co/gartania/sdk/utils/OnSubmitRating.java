/*
 * Callback receiving a float rating together with title and comment strings.
 */
package co.gartania.sdk.utils;

public interface OnSubmitRating {
    void onSubmit(float rate, String title, String comment);
}

/*
 * Six int constants, 50 to 55, naming outcomes such as a missing carrier or an exceeded data plan.
 */
package co.gartania.sdk.utils;

public class StatusCodes {

    public static final int STATUS_OK = 50;
    public static final int NO_CARRIER = 51;
    public static final int NO_PAYMENT_METHOD = 52;
    public static final int PENDING_CHARGES = 53;
    public static final int ACTIVE_PLAN_ERROR = 54;
    public static final int DATA_PLAN_EXCEEDED = 55;


}

/*
 * Callback pair for a data plan being bought or expiring.
 */
package co.gartania.sdk.ui.components;

import co.gartania.sdk.pojo.BuyDataPlan;

public interface PlanBuyListener {
    public void onPlanBought(BuyDataPlan plan);

    public void onPlanExpired();
}

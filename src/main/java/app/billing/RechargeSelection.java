/*
 * Holds the recharge fragment and the selected device ids for the plan sheet, which passes them on
 * to RechargeConfirmListener.
 */
package app.billing;

import com.renretia.gps.fragments.billing.RechargeFragment;

import java.util.ArrayList;

public class RechargeSelection implements RechargePlansDialog.PlanSelectionListener {
    public final RechargeFragment rechargeFragment;
    /**
     * Raw list; RechargeConfirmListener reads its elements as Integer ids.
     */
    public final ArrayList deviceIds;

    public RechargeSelection(RechargeFragment rechargeFragment, ArrayList deviceIds) {
        this.rechargeFragment = rechargeFragment;
        this.deviceIds = deviceIds;
    }
}

/*
 * Carries the chosen plan and the device selection from the plan sheet to the payment step; the
 * JSON it builds has the shape amount plus recharge holding plan and devices.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

import app.data.GroupRecord;

import com.renretia.gps.fragments.billing.RechargeFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the user confirms, builds the recharge payment for the chosen plan and selected devices and
 * starts the fragment's PaymentOrderTask.
 */
public class RechargeConfirmListener implements DialogInterface.OnClickListener {
    public final GroupRecord plan;
    public final RechargeSelection selection;

    public RechargeConfirmListener(RechargeSelection selection, GroupRecord plan) {
        this.selection = selection;
        this.plan = plan;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null plan makes the button do nothing.
        if (plan != null) {
            RechargeFragment rechargeFragment = selection.rechargeFragment;
            ArrayList deviceIds = selection.deviceIds;
            try {
                JSONObject payment = new JSONObject();
                // The total is the plan rate times the device count, e.g. 3 devices on a 250.0
                // plan give 750.0; an empty selection gives 0 and an empty devices array.
                payment.put("amount", deviceIds.size() * plan.amount);
                JSONArray devices = new JSONArray();
                // The raw list is cast here, so each element must be an Integer.
                for (Integer deviceId : (ArrayList<Integer>) deviceIds) {
                    devices.put(deviceId.intValue());
                }
                payment.put("recharge", new JSONObject().put("plan", plan.code).put("devices", devices));
                rechargeFragment.new PaymentOrderTask(payment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException ex) {
                // On a JSON error no payment task is started.
                ex.printStackTrace();
            }
        }
    }
}

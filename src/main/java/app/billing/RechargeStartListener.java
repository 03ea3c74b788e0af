package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renretia.gps.fragments.billing.RechargeFragment;

/**
 * On confirmation, starts the owning fragment's LoadAssetsTask with true (customer info reloaded
 * first) on the shared thread pool.
 */
public class RechargeStartListener implements DialogInterface.OnClickListener {
    public final RechargeFragment.PaymentVerifyTask owner;

    public RechargeStartListener(RechargeFragment.PaymentVerifyTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.outer.new LoadAssetsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

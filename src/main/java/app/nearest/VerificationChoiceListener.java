/*
 * Acts on the method picked in the verification list: it stores the item index as the fragment's
 * verificationMethod, then opens the password dialog for 0 or starts OTP generation for 1.
 */
package app.nearest;

import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.List;

public class VerificationChoiceListener implements DialogInterface.OnClickListener {

    public final AssetInfoFragment fragment;
    public final List pairs;

    public VerificationChoiceListener(AssetInfoFragment fragment, List pairs) {
        this.fragment = fragment;
        this.pairs = pairs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stored before branching because the code dialog and the submit step both read it later.
        fragment.verificationMethod = which;
        switch (which) {
            case 0: AssetInfoFragment.showVerificationDialog(fragment, pairs); break;
            case 1:
                AssetInfoFragment.GenerateOtpTask task = fragment.new GenerateOtpTask(pairs);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }
}

/*
 * Handles OK in the code dialog by appending the entered text to the save's pairs and starting the
 * submit task on the thread pool.
 */
package app.nearest;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.List;

public class VerificationInputListener implements DialogInterface.OnClickListener {
    public final AssetInfoFragment fragment;
    public final AppCompatEditText input;
    public final List pairs;

    public VerificationInputListener(AssetInfoFragment fragment, AppCompatEditText input, List pairs) {
        this.fragment = fragment;
        this.input = input;
        this.pairs = pairs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String code = input.getText().toString();
        // The key follows verificationMethod: 0 sends the text as "password", anything else as
        // "otp".
        String key = fragment.verificationMethod == 0 ? "password" : "otp";
        // The list is changed in place, so the submit sends the pairs built by the save click plus
        // this code.
        pairs.add(new Pair<>(key, code));

        AssetInfoFragment.SubmitAssetTask task = fragment.new SubmitAssetTask(pairs);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

/*
 * Dialog button handler that asks how to verify, either by security password or by OTP.
 */
package app.callbacks;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.renretia.gps.activities.TrackActivity;

public final class VerificationMethodClick implements DialogInterface.OnClickListener {
    private final TrackActivity activity;
    private final int choice;

    public VerificationMethodClick(TrackActivity activity, int choice) {
        this.activity = activity;
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The choice is wrapped in a one-element array before it goes to
        // TrackOptionDialogListener.
        int[] choices = {this.choice};
        CharSequence[] methods = {"Enter Security Password", "Generate OTP"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
        builder.setTitle("Chose Verification Method!");
        // Mode 3 is passed to the listener, which receives the index of the chosen method.
        TrackOptionDialogListener itemClick = new TrackOptionDialogListener(this.activity, 3, choices);
        // setItems closes the dialog as soon as an item is tapped.
        builder.setItems(methods, itemClick);
        builder.create().show();
    }
}

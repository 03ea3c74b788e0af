/*
 * Dialog button handler that opens BluetoothActivity for the tracked asset with a fixed command.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.renretia.gps.activities.BluetoothActivity;
import com.renretia.gps.activities.TrackActivity;

public final class BluetoothCommandClick implements DialogInterface.OnClickListener {
    private final TrackActivity activity;
    private final int command;

    public BluetoothCommandClick(TrackActivity activity, int command) {
        this.activity = activity;
        this.command = command;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so every button of the dialog sends the same command.
        Intent intent = new Intent(this.activity.context, BluetoothActivity.class);
        intent.putExtra("asset_id", this.activity.assetId);
        intent.putExtra("cmd", this.command);
        // Request code 1 marks the result when it comes back to TrackActivity's onActivityResult.
        this.activity.startActivityForResult(intent, 1);
    }
}

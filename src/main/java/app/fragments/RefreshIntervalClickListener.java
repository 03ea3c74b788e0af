/*
 * Handles the Set button of the refresh-interval dialog. It validates the typed seconds, stores
 * the interval in milliseconds on the fragment and in its preferences, then binds and starts
 * AssetsUpdateService with the fragment's shared connection.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.renretia.gps.services.AssetsUpdateService;

public class RefreshIntervalClickListener implements DialogInterface.OnClickListener {

    public final HomeMapFragment owner;
    public final EditText intervalInput;

    public RefreshIntervalClickListener(HomeMapFragment homeMapFragment, EditText intervalInput) {

        owner = homeMapFragment;
        this.intervalInput = intervalInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String input = intervalInput.getText().toString();
        // Accepts digits with an optional decimal part, such as 10 or 2.5. Blank input, signs, and
        // forms like .5 or 1. are rejected, and nothing is changed.
        if (!input.matches("\\d+(\\.\\d+)?")) {
            new AlertDialog.Builder(owner.context)
                    .setTitle("Invalid input!")
                    .setMessage("Input must be a valid numeric only and should not be blank")
                    .create()
                    .show();
            return;
        }
        // Converts seconds to milliseconds, truncated: 2.5 gives 2500 and 1.2345 gives 1234.
        owner.refreshInterval = (long) (Double.parseDouble(input) * 1000);

        // updating the prefs
        owner.prefs.edit().putLong("auto_refresh_interval", owner.refreshInterval).apply();

        // refresh service and resume

        if (owner.serviceIntent == null) {
            owner.serviceIntent = new Intent(owner.context, AssetsUpdateService.class);
        }

        owner.context.bindService(owner.serviceIntent, owner.serviceConnection, Context.BIND_AUTO_CREATE);

        owner.context.startService(owner.serviceIntent);
    }
}

/*
 * Button handler for the location-disabled dialog. It ignores which button was pressed and opens
 * the system location settings screen through the fragment's context, so the user can switch GPS
 * on.
 */
package app.nearest;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final NearestFinderFragment fragment;

    public SettingsDialogListener(NearestFinderFragment nearestFinderFragment) {
        this.fragment = nearestFinderFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.context.startActivity(intent);
    }
}

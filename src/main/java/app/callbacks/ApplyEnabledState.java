/*
 * Sets the activity's POI switch from the "enabled" flag of a loaded settings JSON object.
 */
package app.callbacks;

import com.renretia.gps.activities.GeneralSettingsActivity;

import org.json.JSONObject;

public final class ApplyEnabledState implements Runnable {
    private final GeneralSettingsActivity.LoadSettingsTask holder;
    private final JSONObject json;

    public ApplyEnabledState(GeneralSettingsActivity.LoadSettingsTask holder, JSONObject json) {
        this.holder = holder;
        this.json = json;
    }

    @Override
    public void run() {
        // optBoolean gives false when the key is missing, so the switch then ends up unchecked.
        this.holder.activity.poiSwitch.setChecked(this.json.optBoolean("enabled"));
    }
}

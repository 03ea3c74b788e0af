/*
 * Supplies labels for fence items shown in an item selector, reading names from the activity's
 * geofence array.
 */
package app.callbacks;

import com.renretia.gps.activities.AlertSettingsActivity;

import org.json.JSONObject;

import app.data.ItemSelector;

public class FenceNameProvider implements ItemSelector.LabelProvider {
    public final AlertSettingsActivity activity;

    public FenceNameProvider(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public String labelFor(int id, boolean primary) {
        String fenceName;
        // Primary labels are always empty; secondary labels map the id to a geofence array index
        // and read its fenceName.
        if (primary) {
            return "";
        }
        AlertSettingsActivity alertSettingsActivity = this.activity;
        JSONObject fence = alertSettingsActivity.geofences.optJSONObject(alertSettingsActivity.fenceIndexById.get(id));
        // optJSONObject gives null when no object sits at that index, and optString gives the
        // default when the key is absent, so a missing fence yields an empty label.
        if (fence != null) {
            fenceName = fence.optString("fenceName", "");
        } else {
            fenceName = "";
        }
        return fenceName;
    }
}

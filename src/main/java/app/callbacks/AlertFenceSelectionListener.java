/*
 * Receives the confirmed fence selection from an item selector and hands it to the settings
 * activity. It then opens the asset alert picker for the alert type and fence name fixed at
 * construction. Only the final confirm has an effect.
 */
package app.callbacks;

import com.renretia.gps.activities.AlertSettingsActivity;

import java.util.ArrayList;

import app.data.ItemSelector;

public class AlertFenceSelectionListener implements ItemSelector.SelectionCallback {
    public final AlertSettingsActivity activity;
    public final int alertType;
    public final String fenceName;

    public AlertFenceSelectionListener(AlertSettingsActivity activity, int alertType, String fenceName) {
        this.activity = activity;
        this.alertType = alertType;
        this.fenceName = fenceName;
    }

    /**
     * Per-item toggles are ignored; nothing is stored until onConfirm.
     */
    @Override
    public void onItemToggled(int index) {
    }

    @Override
    public void onConfirm(ArrayList<Integer> selection) {
        // An empty selection does nothing: no picker opens and selectedFenceIds keeps its old
        // value.
        if (selection.size() > 0) {
            AlertSettingsActivity alertSettingsActivity = this.activity;
            alertSettingsActivity.selectedFenceIds = selection;
            alertSettingsActivity.showAssetAlertPicker(this.alertType, 0, this.fenceName);
        }
    }
}

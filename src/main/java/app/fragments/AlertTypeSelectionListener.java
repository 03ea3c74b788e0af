/*
 * Turns the alert types confirmed in the selector into one bit mask on the fragment; the custom
 * range fetch keeps it, and the request sends it only when above zero.
 */
package app.fragments;

import app.data.ItemSelector;

import java.util.ArrayList;

public class AlertTypeSelectionListener implements ItemSelector.SelectionCallback {

    public final AlertHistoryFragment fragment;

    public AlertTypeSelectionListener(AlertHistoryFragment fragment) {
        this.fragment = fragment;
        return;
    }

    @Override
    public void onItemToggled(int alertValue) {
        return;
    }

    @Override
    public void onConfirm(ArrayList<Integer> selectedItems) {
        // Reinitializing the alert selection to 0
        this.fragment.selectedAlertTypes = 0;
        // Looping through all the selected alert types
        for (int alertValue : selectedItems) this.fragment.selectedAlertTypes |= alertValue;
        return;
    }

}

/*
 * Supplies the alert type selector's item text, looked up by alert type value in
 * AlertConstants.alertLabels.
 */
package app.fragments;

import app.data.AlertConstants;
import app.data.ItemSelector;

public class AlertTypeLabelProvider implements ItemSelector.LabelProvider {

    public AlertTypeLabelProvider(AlertHistoryFragment fragment) { }

    @Override
    public String labelFor(int value, boolean isSpecial) {
        // Special items get no label text.
        return isSpecial ? "" : AlertConstants.alertLabels.get(value);
    }

}

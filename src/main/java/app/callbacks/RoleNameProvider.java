/*
 * Gives each role permission item its label in the item selector: primary labels are always empty,
 * and secondary ones come from the permission looked up by id.
 */
package app.callbacks;

import com.renretia.gps.activities.RolesActivity;

import app.data.ItemSelector;

public class RoleNameProvider implements ItemSelector.LabelProvider {
    public final RolesActivity activity;

    public RoleNameProvider(RolesActivity activity) {
        this.activity = activity;
    }

    @Override
    public String labelFor(int index, boolean primary) {
        String label;
        if (primary) {
            label = "";
        } else {
            label = this.activity.permissionsById.get(index).label;
        }
        return label;
    }
}

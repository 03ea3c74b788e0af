/*
 * Writes the confirmed permission choices into the roles form: the labels go into permissionsInput
 * as text, and the raw index list is kept as its tag.
 */
package app.callbacks;

import com.renretia.gps.activities.RolesActivity;

import java.util.ArrayList;
import java.util.Iterator;

import app.data.ItemSelector;

public class RoleSelectionListener implements ItemSelector.SelectionCallback {
    public final RolesActivity activity;

    public RoleSelectionListener(RolesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemToggled(int index) {
    }

    @Override
    public void onConfirm(ArrayList<Integer> selection) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = selection.iterator();
        // Each label is followed by one space, so ids with labels View and Edit give "View Edit "
        // with a trailing space, and an empty selection gives empty text.
        while(iterator.hasNext()) {
            Object item = iterator.next();
            builder.append(this.activity.permissionsById.get(((Integer)item).intValue()).label);
            builder.append(" ");
        }

        this.activity.permissionsInput.setText(builder.toString());
        this.activity.permissionsInput.setTag(selection);
    }
}

/*
 * Fills the users form with the confirmed asset choices: the asset names, each followed by a
 * space, become assetsField's text, and the index list itself is stored as the tag.
 */
package app.callbacks;

import com.renretia.gps.activities.UsersActivity;

import java.util.ArrayList;

import app.data.AssetRegistry;
import app.data.AssetSelector;

public class UserSelectionListener implements AssetSelector.SelectorCallback {
    public final UsersActivity activity;
    public final AssetRegistry selector;

    public UserSelectionListener(UsersActivity activity, AssetRegistry selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onItemToggled(int index) {
    }

    @Override
    public void onSelectionConfirmed(ArrayList<Integer> selection) {
        StringBuilder builder = new StringBuilder();
        for (int index : selection) {
            // Each index is resolved through the AssetRegistry given at construction, not through
            // the activity.
            builder.append(selector.getAsset(index).assetName);
            builder.append(" ");
        }

        this.activity.assetsField.setText(builder.toString());
        this.activity.assetsField.setTag(selection);
    }
}

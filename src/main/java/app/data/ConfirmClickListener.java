/*
 * Confirm-button handler for an AssetSelector. It collects the ids whose selected flag is set, in
 * registry order, whatever the current search filter is. It then hides the selector before passing
 * those ids to the callback.
 */
package app.data;

import android.view.View;

import java.util.ArrayList;

public class ConfirmClickListener implements View.OnClickListener {
    public final AssetSelector selector;

    public ConfirmClickListener(AssetSelector selector) {
        this.selector = selector;
    }
    @Override public void onClick(View v) {
        ArrayList<Integer> finalVals = new ArrayList<>();
        for (int i = 0; i < selector.selected.size(); i++) {
            if (selector.selected.get(i))
                finalVals.add(selector.assetIds.get(i));
        }
        selector.hide();
        selector.callback.onSelectionConfirmed(finalVals);
    }
}

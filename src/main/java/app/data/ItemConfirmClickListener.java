/*
 * Confirm-button handler for an ItemSelector. It turns the selector's checked flags into the
 * matching ids, hides the selector and hands the ids to its SelectionCallback.onConfirm.
 */
package app.data;

import android.view.View;

import java.util.ArrayList;

public class ItemConfirmClickListener implements View.OnClickListener {
   public final ItemSelector selector;

   public ItemConfirmClickListener(ItemSelector assetSelector) {
      this.selector = assetSelector;
   }

   @Override
   public void onClick(View view) {
      // Stays empty when nothing is checked, and onConfirm still runs.
      ArrayList<Integer> selection = new ArrayList();

      // checked is index-aligned with allAssetIds, so choices made while filtered still map to the
      // right ids. The result follows the original list order.
      for (int i = 0; i < this.selector.checked.size(); ++i) {
         if (this.selector.checked.get(i)) {
            selection.add(this.selector.allAssetIds.get(i));
         }
      }

      // hide() runs first, so the callback sees the overlay already gone and the search text
      // cleared.
      this.selector.hide();
      this.selector.callback.onConfirm(selection);
   }
}

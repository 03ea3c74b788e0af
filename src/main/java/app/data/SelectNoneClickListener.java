/*
 * Unchecks every row the adapter currently shows. For each row it clears both the selector's
 * full-list flag, found through the adapter's index mapping, and the adapter's own row flag, then
 * redraws that row. Rows hidden by a filter keep their state.
 */
package app.data;

import android.view.View;

public class SelectNoneClickListener implements View.OnClickListener {
   public final ItemSelector selector;

   public SelectNoneClickListener(ItemSelector assetSelector) {
      this.selector = assetSelector;
   }

   @Override
   public void onClick(View view) {
      if (this.selector.recyclerAdapter != null) {
         for (int i = 0; i < this.selector.recyclerAdapter.getItemCount(); ++i) {
            int allPos = this.selector.recyclerAdapter.getPosition(i);
            this.selector.checked.set(allPos, false);
            this.selector.recyclerAdapter.setChecked(i, false);
            this.selector.recyclerAdapter.notifyItemChanged(i);
         }
      }

   }
}

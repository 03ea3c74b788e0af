/*
 * Handles taps in an ItemSelector's list by flipping the tapped item's checked state in the
 * selector's full list. In single-select mode it then hides the picker and passes the asset id to
 * the callback. In multi-select mode it copies the new state into the adapter's row flag and
 * redraws that row. Long clicks do nothing.
 */
package app.data;

import android.view.View;

import app.adapters.SelectorListAdapter;
import app.assets.RecyclerTouchListener;

public class AssetItemClickListener implements RecyclerTouchListener.ClickListener {
   public final ItemSelector selector;

   public AssetItemClickListener(ItemSelector assetSelector) {
      this.selector = assetSelector;
   }

   @Override
   public void onItemLongClick(View view, int position) {
   }

   @Override
   public void onItemClick(View view, int position) {
      int itemIndex;
      // A negative position matches no row and is ignored.
      if (position < 0) {
         return;
      } else {
         // Map the shown (possibly filtered) row back to its index in the full list
         itemIndex = this.selector.recyclerAdapter.getPosition(position);
         // checked is indexed by full-list position, so the flag flipped here is the one at
         // itemIndex, not at the shown row.
         boolean selected = this.selector.checked.get(itemIndex);
         this.selector.checked.set(itemIndex, !selected);
         if (!this.selector.multiSelect) {
            // The id is read by shown row from the adapter, while the checked flag above used the
            // full-list index.
            int assetId = this.selector.recyclerAdapter.itemIds.get(position).intValue();
            this.selector.hide();
            this.selector.callback.onItemToggled(assetId);
         } else {
            SelectorListAdapter adapter = this.selector.recyclerAdapter;
            boolean isChecked = this.selector.checked.get(itemIndex);
            if (adapter.selectable) {
               adapter.checked.set(position, isChecked);
            }
            this.selector.recyclerAdapter.notifyItemChanged(position);
         }
      }
   }
}

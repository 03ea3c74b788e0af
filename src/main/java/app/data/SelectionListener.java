/*
 * Handles a tapped row in an AssetSelector by flipping that asset's selected flag at its source
 * position. In single-select mode the tap also hides the selector and reports the asset id. In
 * multi-select mode it only updates the row's check state and redraws the row.
 */
package app.data;

import android.view.View;

import app.assets.RecyclerTouchListener;

public class SelectionListener implements RecyclerTouchListener.ClickListener {

        public final AssetSelector selector;

        public SelectionListener(AssetSelector selector) {
            this.selector = selector;
        }
        @Override
        public void onItemClick(View v, int position) {

            // Taps on views with no adapter position arrive as -1 and are ignored.
            if (position < 0)
                return;
            int assetPos = selector.adapter.getSourceIndex(position);
            final boolean isSel = !(selector.selected.get(assetPos));
            selector.selected.set(assetPos, isSel);

            if (!selector.multiSelect) {
                // The id is read by display position because items holds the ids of the filtered
                // list.
                int assetId = selector.adapter.items.get(position);
                selector.hide();
                selector.callback.onItemToggled(assetId);
                return;
            }
            //Выделить или сбросить флажок.

            if (selector.adapter.checkable)
                selector.adapter.checkStates.set(position, selector.selected.get(assetPos));
            selector.adapter.notifyItemChanged(position);

        }
        @Override
        public void onItemLongClick(View v, int position) {
        }
    }

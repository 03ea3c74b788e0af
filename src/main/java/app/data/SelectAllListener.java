/*
 * Select-all handler. It marks only the rows the adapter currently shows, so with a search active
 * just the filtered assets are selected.
 */
package app.data;

import android.view.View;

public class SelectAllListener implements View.OnClickListener {
    public final AssetSelector selector;

    public SelectAllListener(AssetSelector selector) {
        this.selector = selector;
    }

    @Override public void onClick(View v) {
        if (selector.adapter == null)
            return;
        for (int i = 0; i < selector.adapter.getItemCount(); i++) {
            // Both the source flag, found through getSourceIndex, and the adapter's own check
            // state are updated, keeping the two lists in step.
            int assetPos = selector.adapter.getSourceIndex(i);
            selector.selected.set(assetPos, true);
            selector.adapter.setChecked(i, true);
            selector.adapter.notifyItemChanged(i);
        }
    }
}

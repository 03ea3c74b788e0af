/*
 * Select-none handler. It clears only the rows the adapter currently shows, so with a search
 * active any hidden choices stay selected. Each row's source flag and its adapter check state are
 * reset together.
 */
package app.data;

import android.view.View;

public class SelectNoneListener implements View.OnClickListener {
    public final AssetSelector selector;

    public SelectNoneListener(AssetSelector selector) {
        this.selector = selector;
    }

    @Override public void onClick(View v) {
        if (selector.adapter == null)
            return;
        for (int i = 0; i < selector.adapter.getItemCount(); i++) {
            int assetPos = selector.adapter.getSourceIndex(i);
            selector.selected.set(assetPos, false);
            selector.adapter.setChecked(i, false);
            selector.adapter.notifyItemChanged(i);
        }
    }
}

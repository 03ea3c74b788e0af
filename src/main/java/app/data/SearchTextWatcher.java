/*
 * Filters an AssetSelector's list whenever the search text changes. Each change rebuilds three
 * parallel lists from the registry: the matching ids, their selected flags and their source
 * positions. It hands these lists to the adapter and then redraws the whole list.
 */
package app.data;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

public class SearchTextWatcher implements TextWatcher {
    public final AssetSelector selector;
    public SearchTextWatcher(AssetSelector selector) {
        this.selector = selector;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int after) {

        ArrayList<Integer> assetIds = new ArrayList<>(), indices = new ArrayList<>();
        ArrayList<Boolean> selected = new ArrayList<>();
        String searchQuery = text.toString();
        int textLength = searchQuery.length();
        // Matching is a case-insensitive substring search, so an empty query keeps every asset
        // that has an entry in the map. Example: the query "ab" keeps "Cab 1" but not "A-b".
        for (int i = 0; i < selector.assetRegistry.getAssetIds().size(); i++) {
            AssetItem asset = selector.assetRegistry.getAssets().get(selector.assetRegistry.getAssetIds().get(i));
            // The length check only skips names shorter than the query, which could not contain
            // it.
            if (asset != null && textLength <= asset.assetName.length())
                if (asset.assetName.toLowerCase().contains(searchQuery.toLowerCase())) {
                    assetIds.add(asset.assetId);
                    // Flags and source positions are copied from the selector, so a toggle in the
                    // filtered view has to write back through the source index.
                    selected.add(selector.selected.get(i));
                    indices.add(selector.indices.get(i));
                }
        }

        selector.adapter.items = assetIds;
        selector.adapter.checkStates = selected;
        selector.adapter.indexes = indices;
        selector.adapter.notifyDataSetChanged();
    }
    @Override
    public void afterTextChanged(Editable s) {
    }
}

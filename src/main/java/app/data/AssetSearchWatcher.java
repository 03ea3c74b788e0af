/*
 * Filters the asset picker as the user types. On each text change it keeps the ids whose label
 * contains the typed text, ignoring case, and collects each match's checked flag and position at
 * the same index. It then replaces the adapter's three lists with these and redraws them. An empty
 * filter keeps every asset whose label is not null.
 */
package app.data;

import android.text.Editable;
import android.text.TextWatcher;

import app.adapters.SelectorListAdapter;

import java.util.ArrayList;

public class AssetSearchWatcher implements TextWatcher {
   public final ItemSelector selector;

   public AssetSearchWatcher(ItemSelector assetSelector) {
      this.selector = assetSelector;
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      String filter = s.toString();
      ArrayList<Integer> items = new ArrayList();
      ArrayList<Boolean> checked = new ArrayList();
      ArrayList<Integer> positions = new ArrayList();
      int length = filter.length();

      for (int i = 0; i < this.selector.assetIds.size(); ++i) {
         int id = this.selector.assetIds.get(i);
         String name = this.selector.labelProvider.labelFor(id, false);
         // The length test skips labels shorter than the filter, which could never contain it. For
         // example, the filter "bus" matches the label "BUS 12".
         if (name != null && length <= name.length() && name.toLowerCase().contains(filter.toLowerCase())) {
            items.add(id);
            checked.add(this.selector.checked.get(i));
            positions.add(this.selector.positions.get(i));
         }
      }

      SelectorListAdapter adapter = this.selector.recyclerAdapter;
      adapter.itemIds = items;
      adapter.checked = checked;
      adapter.positions = positions;
      adapter.notifyDataSetChanged();
   }

   @Override
   public void afterTextChanged(Editable s) {
   }
}

/*
 * Drives a searchable list overlay already laid out in a parent view, letting the user pick one or
 * several asset ids. The constructor resolves the child views and creates the listener objects
 * once, each given this selector. show() attaches those listeners and binds the shared lists to
 * SelectorListAdapter, and hide() detaches them again. checked and positions are parallel to
 * allAssetIds by index. ItemConfirmClickListener maps the checked flags back to ids for
 * SelectionCallback.onConfirm.
 */
package app.data;

import android.content.Context;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SelectorListAdapter;
import app.assets.RecyclerTouchListener;

import com.renretia.gps.R;

import java.util.ArrayList;

/**
 * Overlay selector inside a parent layout. Listeners are attached in show() and detached in
 * hide(), so the hidden views do not react to input.
 */
public class ItemSelector {
   public final Context context;
   public final View parentView;
   public final SelectionCallback callback;
   /**
    * visible, multiSelect and showAll are read when show() runs. Changing multiSelect or showAll
    * while the overlay is showing has no effect until the next show().
    */
   public boolean visible;
   public boolean multiSelect;
   public boolean showAll;
   public final ArrayList<Integer> assetIds;
   public final ArrayList<Integer> allAssetIds;
   /**
    * Shared with the adapter and read by ItemConfirmClickListener; entry i belongs to
    * allAssetIds.get(i).
    */
   public final ArrayList<Boolean> checked;
   public final ArrayList<Integer> positions;
   public final LabelProvider labelProvider;
   /**
    * The view fields are resolved once in the constructor and reused by every show() and hide().
    */
   public View dialogView;
   public TextWatcher searchWatcher;
   public EditText searchView;
   public SelectorListAdapter recyclerAdapter;
   public RecyclerView recyclerView;
   public RecyclerTouchListener touchListener;
   public View confirmButton;
   public View.OnClickListener confirmListener;
   public View selectAllWrapper;
   public View selectAllButton;
   public View.OnClickListener selectAllListener;
   public View selectNoneButton;
   public View.OnClickListener selectNoneListener;

   /**
    * parent must contain item_selector_view with the child ids used below. Otherwise a null view
    * is dereferenced and the constructor throws.
    */
   public ItemSelector(Context context, View parent, ArrayList<Integer> assetIds, boolean isMultiSelect, ArrayList<Integer> selected, SelectionCallback assetCallback, LabelProvider labelProvider) {
      this.context = context;
      this.parentView = parent;
      this.multiSelect = isMultiSelect;
      this.callback = assetCallback;
      // assetIds is kept by reference and is the list the search walks. allAssetIds is a copy used
      // for display and confirmation.
      this.assetIds = assetIds;
      this.allAssetIds = new ArrayList<>();
      this.allAssetIds.addAll(assetIds);
      // Ids in selected that are absent from assetIds are ignored, and duplicates just set true
      // again. Unlisted ids read as false.
      SparseBooleanArray selectedMap = new SparseBooleanArray(0);
      if (selected != null) {
         // append is fastest for ids in rising order and otherwise works like put, so unsorted
         // input is still handled.
         selectedMap = new SparseBooleanArray(selected.size());

         for (int assetId : selected) {
            selectedMap.append(assetId, true);
         }

      }

      // Example: allAssetIds 7, 3, 9 with selected 9 gives checked false, false, true and
      // positions 0, 1, 2.
      this.checked = new ArrayList<>();

      this.positions = new ArrayList<>();

      // checked and positions stay index-aligned with allAssetIds. positions starts as the
      // identity 0, 1, 2, and so on.
      for (int i = 0; i < this.allAssetIds.size(); ++i) {
         this.checked.add(selectedMap.get(this.allAssetIds.get(i)));

         this.positions.add(i);
      }

      this.labelProvider = labelProvider;
      this.dialogView = parent.findViewById(R.id.item_selector_view);
      this.searchView = this.dialogView.findViewById(R.id.search_view);
      this.searchWatcher = new AssetSearchWatcher(this);
      this.recyclerView = this.dialogView.findViewById(R.id.asset_selector_list);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
      // The touch listener is only built here; show() attaches it to the list and hide() detaches
      // it.
      this.touchListener = new RecyclerTouchListener(context, new AssetItemClickListener(this));
      // The adapter starts empty; its real lists are assigned in show().
      this.recyclerAdapter = new SelectorListAdapter(new ArrayList(), null, null, false, labelProvider);
      this.confirmButton = this.dialogView.findViewById(R.id.confirm_button);
      // The listener objects are created once. show() and hide() only attach and detach them, so
      // they keep pointing at this selector across repeated openings.
      this.confirmListener = new ItemConfirmClickListener(this);
      this.selectAllWrapper = this.dialogView.findViewById(R.id.select_all_none_wrapper);
      this.selectAllButton = this.dialogView.findViewById(R.id.select_all_button);
      this.selectAllListener = new SelectAllClickListener(this);
      this.selectNoneButton = this.dialogView.findViewById(R.id.select_none_button);
      this.selectNoneListener = new SelectNoneClickListener(this);
   }

   /**
    * No asset starts preselected.
    */
   public ItemSelector(Context context, View parent, ArrayList<Integer> assetIds, boolean isMultiSelect, SelectionCallback assetCallback, LabelProvider labelProvider) {
      this(context, parent, assetIds, isMultiSelect, null, assetCallback, labelProvider);
   }

   /**
    * Pair each call with hide(). The watcher and touch listener are added to lists, so a second
    * show() without hide() registers them twice.
    */
   public void show() {
      this.searchView.addTextChangedListener(this.searchWatcher);
      this.recyclerView.addOnItemTouchListener(this.touchListener);
      this.confirmButton.setOnClickListener(this.confirmListener);
      this.selectAllButton.setOnClickListener(this.selectAllListener);
      this.selectNoneButton.setOnClickListener(this.selectNoneListener);
      // showAll is false unless set before show().
      this.recyclerAdapter.showSubText = this.showAll;
      this.recyclerAdapter.selectable = this.multiSelect;
      // The adapter shares this checked list, so without a search, toggles update both views.
      this.recyclerAdapter.itemIds = this.allAssetIds;
      this.recyclerAdapter.checked = this.checked;
      this.recyclerAdapter.positions = this.positions;
      // setAdapter rebinds on every show(), so the list reflects the lists assigned just above.
      this.recyclerView.setAdapter(this.recyclerAdapter);
      // In single-select mode the confirm button and the select-all/none row are gone, so
      // ItemConfirmClickListener cannot be triggered from the overlay.
      if (this.multiSelect) {
         this.confirmButton.setVisibility(View.VISIBLE);
         this.selectAllWrapper.setVisibility(View.VISIBLE);
      } else {
         this.confirmButton.setVisibility(View.GONE);
         this.selectAllWrapper.setVisibility(View.GONE);
      }

      this.dialogView.setVisibility(View.VISIBLE);
      this.visible = true;
      // Raises the overlay above its siblings in the parent.
      this.dialogView.bringToFront();
   }

   public void hide() {
      // Unlike show(), hide() leaves the adapter and its lists assigned.
      this.dialogView.setVisibility(View.GONE);
      this.visible = false;
      // The text is cleared before the watcher is removed. The watcher's last pass resets the
      // adapter to every labelled asset.
      this.searchView.setText("");
      this.searchView.removeTextChangedListener(this.searchWatcher);
      this.recyclerView.removeOnItemTouchListener(this.touchListener);
      this.confirmButton.setOnClickListener(null);
      // A null listener leaves the view clickable, so clickability is switched off explicitly.
      this.confirmButton.setClickable(false);
      this.selectAllButton.setOnClickListener(null);
      this.selectAllButton.setClickable(false);
      this.selectNoneButton.setOnClickListener(null);
      this.selectNoneButton.setClickable(false);
   }

   public boolean isShowing() {
      // Both the flag and the view must agree, since the view's visibility can be changed
      // elsewhere.
      return this.visible && this.dialogView.getVisibility() == View.VISIBLE;
   }

   /**
    * The implementation is passed straight to SelectorListAdapter in the constructor.
    */
   public interface LabelProvider {
      String labelFor(int id, boolean flag);
   }

   public interface SelectionCallback {
      void onItemToggled(int id);

      /**
       * Called by ItemConfirmClickListener after hide(), with the checked ids in allAssetIds
       * order; the list is empty when nothing is checked.
       */
      void onConfirm(ArrayList<Integer> selectedIds);
   }
}

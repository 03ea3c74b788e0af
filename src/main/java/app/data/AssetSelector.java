/*
 * Drives an overlay list for picking assets from the shared registry. In single-select mode one
 * tap picks an asset; in multi-select mode a confirm button plus select-all and select-none
 * buttons are shown. The constructor takes the registry's id list, builds a parallel selected flag
 * for each id and an identity index list, and looks up the views and listener objects. show
 * attaches those listeners and gives the lists to the adapter, and hide detaches them again. The
 * listener classes edit the selected list in place, and the callback receives either the tapped
 * asset id or the confirmed ids.
 */
package app.data;

import android.content.Context;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SelectorAdapter;
import app.assets.RecyclerTouchListener;

import com.renretia.gps.R;

import java.util.ArrayList;

public class AssetSelector {
    public final Context context;
    public final View rootView;
    public View selectorView;

    public EditText searchView;
    public TextWatcher searchWatcher;
    public RecyclerView listView;
    public RecyclerTouchListener touchListener;
    public SelectorAdapter adapter;
    public View confirmButton;
    public View.OnClickListener confirmClickListener;
    public View selectAllWrapper;
    public View selectAllButton;
    public View.OnClickListener selectAllClickListener;
    public View selectNoneButton;
    public View.OnClickListener selectNoneClickListener;
    public final SelectorCallback callback;
    public final AssetRegistry assetRegistry;
    /**
     * The same list object the registry holds at construction time; selected and indices follow it
     * position by position, so entry i belongs to the i-th id.
     */
    public final ArrayList<Integer> assetIds;
    /**
     * One flag for each entry of assetIds, indexed by source position even while a search filters
     * the list, so filtering never loses a choice.
     */
    public ArrayList<Boolean> selected;
    /**
     * Source position for each entry, starting as 0..n-1; the filtered copies built by the search
     * keep these original numbers.
     */
    public final ArrayList<Integer> indices;
    public boolean multiSelect, selectAllEnabled, shown;

    public AssetSelector(Context context, View rootView, boolean multiSelect, boolean selectAllEnabled,
                  ArrayList<Integer> initSelect, SelectorCallback initCallback) {
        this.context = context;
        this.rootView = rootView;
        this.multiSelect = multiSelect;
        this.selectAllEnabled = selectAllEnabled;
        callback = initCallback;

        assetRegistry = AssetRegistry.getInstance();
        assetIds = AssetRegistry.getInstance().getAssetIds();
        //Установливаем состояния для значений.

        SparseBooleanArray selectMap = new SparseBooleanArray(0);
        // Ids in initSelect that are not in the registry list have no effect, and ids missing from
        // initSelect read as false from the sparse array. Example: ids [7, 9, 12] with initSelect
        // [9] give selected [false, true, false].
        if (initSelect != null) {
            selectMap = new SparseBooleanArray(initSelect.size());
            for (int id : initSelect)
                selectMap.append(id, true);
        }
        selected = new ArrayList<>();
        indices = new ArrayList<>();
        for (int i = 0; i < assetIds.size(); ++i) {
            selected.add(selectMap.get(assetIds.get(i)));
            indices.add(i);
        }

        selectorView = rootView.findViewById(R.id.item_selector_view);
        searchView = selectorView.findViewById(R.id.search_view);
        searchWatcher = new SearchTextWatcher(this);

        listView = selectorView.findViewById(R.id.asset_selector_list);
        listView.setLayoutManager(new LinearLayoutManager(context));
        touchListener = new RecyclerTouchListener(context, new SelectionListener(this));
        // The adapter starts empty; show fills its items, check states and indexes before
        // attaching it to the list.
        adapter = new SelectorAdapter(context, new ArrayList<Integer>(),null, null,
                false, false);

        confirmButton = selectorView.findViewById(R.id.confirm_button);
        confirmClickListener = new ConfirmClickListener(this);

        selectAllWrapper = selectorView.findViewById(R.id.select_all_none_wrapper);
        selectAllButton = selectorView.findViewById(R.id.select_all_button);
        selectAllClickListener = new SelectAllListener(this);
        selectNoneButton = selectorView.findViewById(R.id.select_none_button);
        selectNoneClickListener = new SelectNoneListener(this);
    }

    public AssetSelector(Context context, View rootView,boolean multiSelect, boolean selectAllEnabled,
                  SelectorCallback callback) {
        this(context, rootView,multiSelect, selectAllEnabled, null,callback);
    }

    public interface SelectorCallback {
        void onItemToggled(int assetId);
        void onSelectionConfirmed(ArrayList<Integer> assetIds);
    }

    public void show() {
        // Listeners are attached here rather than in the constructor, so the controls respond only
        // while the selector is shown.
        searchView.addTextChangedListener(searchWatcher);
        listView.addOnItemTouchListener(touchListener);
        confirmButton.setOnClickListener(confirmClickListener);

        selectAllButton.setOnClickListener(selectAllClickListener);
        selectNoneButton.setOnClickListener(selectNoneClickListener);

        // The adapter receives the full unfiltered lists, so every show starts with the whole
        // list.
        adapter.checkable = multiSelect;
        adapter.coloredLabels = selectAllEnabled;
        adapter.items = assetIds;
        adapter.checkStates = selected;
        adapter.indexes = indices;
        listView.setAdapter(adapter);


        if (multiSelect) {
            confirmButton.setVisibility(View.VISIBLE);
            selectAllWrapper.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
            selectAllWrapper.setVisibility(View.GONE);
        }
        selectorView.setVisibility(View.VISIBLE);
        shown = true;
        selectorView.bringToFront();
    }
    public void hide() {
        selectorView.setVisibility(View.GONE);
        shown = false;
        // The text is cleared while the watcher is still attached, so the watcher rebuilds the
        // adapter's lists for an empty query before it is removed.
        searchView.setText("");
        searchView.removeTextChangedListener(searchWatcher);
        listView.removeOnItemTouchListener(touchListener);
        // setOnClickListener marks a view clickable even when the listener is null, so clickable
        // is reset explicitly for each button.
        confirmButton.setOnClickListener(null);
        confirmButton.setClickable(false);
        selectAllButton.setOnClickListener(null);
        selectAllButton.setClickable(false);
        selectNoneButton.setOnClickListener(null);
        selectNoneButton.setClickable(false);
    }
    /**
     * The flag and the view's visibility must both agree, so a view that other code has hidden
     * also counts as not showing.
     */
    public boolean isShowing() {
        return (shown && selectorView.getVisibility() == View.VISIBLE);
    }
}

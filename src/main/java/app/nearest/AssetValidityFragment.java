/*
 * Shows the registry's selected assets as a list, one row per id with the asset's name and its
 * updatedAt time formatted by ServerClient, or a dashed placeholder when there is none. The
 * adapter keeps no data of its own: counting and binding read AssetRegistry.selectedIds at call
 * time and look each id up in the shared registry.
 */
package app.nearest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.ServerClient;

import com.renretia.gps.R;

import java.util.ArrayList;

public class AssetValidityFragment extends Fragment {

    /**
     * Each instance has its own adapter, so no closed screen's list stays registered on it.
     */
    public final ValidityAdapter adapter = new ValidityAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_asset_validity, container, false);
        RecyclerView listView = rootView.findViewById(R.id.asset_validity_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Rows follow the order of AssetRegistry.selectedIds.
     */
    public static class ValidityAdapter extends RecyclerView.Adapter<ValidityAdapter.ValidityViewHolder> {
        public final AssetRegistry assetStore = AssetRegistry.getInstance();
        /**
         * Captured once in the constructor; counting and binding read the static list instead.
         */
        public final ArrayList<Integer> assetIds;

        public ValidityAdapter() {
            // Binding reads the registry's current list, which a refresh or a new sign-in replaces.
            assetIds = AssetRegistry.selectedIds;
        }

        @Override
        public void onBindViewHolder(@NonNull ValidityViewHolder holder, int position) {
            // Reads the static list directly, so position must fall within the size getItemCount
            // last reported.
            AssetItem assetItem = AssetRegistry.getInstance().getAsset(AssetRegistry.selectedIds.get(position));
            holder.nameView.setText(assetItem.assetName);
            long updatedAt = assetItem.updatedAt;
            // Only a positive time is formatted; 0 or less shows the placeholder.
            holder.validityView.setText(updatedAt > 0 ? ServerClient.formatDate(updatedAt) : "-- -- ----");
        }

        @NonNull
        @Override
        public ValidityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_asset_validity_list_item,
                    parent, false);
            return new ValidityViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the list shows no rows.
            return AssetRegistry.selectedIds != null ? AssetRegistry.selectedIds.size() : 0;
        }

        public static class ValidityViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView validityView;

            public ValidityViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.avl_name);
                validityView = itemView.findViewById(R.id.avl_validity);
            }
        }
    }
}

/*
 * Handles taps and long presses on rows of HomeFragment's asset list. Each row position is mapped
 * to an asset id through the adapter's current id list, and the asset is then looked up in the
 * fragment's store. A tap may open tracking for that asset. A long press offers a one-item menu
 * that clears and re-resolves the asset's address, then redraws that row.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.assets.RecyclerTouchListener;
import app.data.AssetItem;

import com.renretia.gps.activities.TrackActivity;

/**
 * Click Listener for a Recycler View item
 */
public class AssetItemListener implements RecyclerTouchListener.ClickListener {
    public final HomeFragment homeFragment;

    public AssetItemListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onItemClick(View v, final int position) {
        int id = homeFragment.adapter.assetIds.get(position);
        AssetItem asset = homeFragment.assetStore.getAsset(id);
        // Only assets whose details are loaded and that are not pinned open TrackActivity; a tap
        // on any other row does nothing.
        if (asset.details != null && !asset.pinned) {
            Intent intent = new Intent(homeFragment.context, TrackActivity.class);
            intent.putExtra("asset_id", homeFragment.adapter.assetIds.get(position).intValue());
            homeFragment.startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View v, final int position) {
        CharSequence[] items = new CharSequence[1];
        items[0] = "Refresh Address";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(homeFragment.context).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The position was captured when the long press happened, so it indexes the
                    // adapter list as it stood then.
                    AssetItem asset = homeFragment.assetStore.getAsset(homeFragment.adapter.assetIds.get(position));
                    asset.location.address = null;
                    asset.resolveAddress(homeFragment.context, true);
                    // Redraws just this row so the cleared address shows at once.
                    homeFragment.adapter.notifyItemRangeChanged(position, 1);
                }
            }
        });
        alertDialog.create().show();
    }
}

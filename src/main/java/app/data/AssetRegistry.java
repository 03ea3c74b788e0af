/*
 * Process-wide cache shared across the app: a lazily created singleton that holds the asset map
 * keyed by asset id, the ordered id list, the current selection, geofences and assorted counters.
 * Callers get the instance through getInstance and then read or replace its fields. clearCache
 * swaps in a fresh instance.
 */
package app.data;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class AssetRegistry {
    public static AssetRegistry instance;

    /**
     * These are static, so every instance shares them, and each constructor call replaces both
     * with empty lists.
     */
    public static ArrayList<Integer> selectedIds, assetIds;
    /**
     * Keyed by asset id; looking up an id that is not present returns null.
     */
    public ConcurrentHashMap<Integer, AssetItem> assets;
    public ArrayList<GeoFence> geoFences;
    public TimeRange statusCounts;
    public AssetInfo listener;
    public String[] feeds;


    public boolean ready = false;

    public boolean[] flags;
    public int unreadMessages, alertCount;
    public long supportPhone;

    public static synchronized AssetRegistry getInstance() {
        if (instance == null) {
            instance = new AssetRegistry();
        }
        return instance;
    }
    public AssetRegistry() {
        selectedIds = new ArrayList<>();
        assetIds = new ArrayList<>();
        assets = new ConcurrentHashMap<>();
        geoFences = new ArrayList<>();
        statusCounts = new TimeRange();
        flags = new boolean[0];
    }
    public synchronized ConcurrentHashMap<Integer, AssetItem> getAssets() {
        return assets;
    }
    public synchronized AssetItem getAsset(int assetId) {
        return assets.get(assetId);
    }
    public ArrayList<Integer> getSelectedIds() {
        return selectedIds;
    }
    public AssetInfo getListener() {
        return listener;
    }
    public ArrayList<Integer> getAssetIds() {
        return assetIds;
    }
    /**
     * Ids at or past the end of the array read as false. The array starts empty, so every id is
     * unflagged until flags is replaced.
     */
    public boolean isFlagged(int typeId) {
        return (typeId < flags.length) && flags[typeId];
    }
    /**
     * Code that still holds the old instance keeps its map and fence list, but it sees the new,
     * empty static id lists because the constructor resets them.
     */
    public static synchronized void clearCache() {
        instance = new AssetRegistry();
    }

    public synchronized void putAsset(int assetId, AssetItem asset) {
        assets.put(assetId, asset);
    }
    public synchronized void setSelectedIds(ArrayList<Integer> selection) {
        selectedIds = selection;
    }
    public void setListener(AssetInfo listener) {
        this.listener = listener;
    }
    public void setStatusCounts(TimeRange statusCounts) {
        this.statusCounts = statusCounts;
    }
    public void setFeeds(String[] feeds) {
        this.feeds = feeds;
    }
    public synchronized void setSupportPhone(long supportPhone) {
        this.supportPhone = supportPhone;
    }
    public void setAlertCount(int alertCount) {
        this.alertCount = alertCount;
    }
    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }
    public synchronized void setAssetIds(ArrayList<Integer> assets) {
        assetIds = assets;
    }
}

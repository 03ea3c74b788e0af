/*
 * Builds each row of the home asset list from the AssetItem that the AssetRegistry holds for the
 * asset id at that position. An asset that is not pinned and has a device id of zero or more gets
 * the full row: marker icon, fix time, speed, optional address, a horizontal strip of status chips
 * drawn by a nested CaptionListAdapter, and a subscription warning. Any other asset gets only its
 * name and an expiry card. Because row holders are recycled, each branch sets the visibility of
 * the views the other branch may have changed.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AssetInfo;
import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.Category;
import app.data.ServerClient;
import app.data.TrackPoint;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.util.StringHelper;

public class HomeAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Asset ids in display order; position p resolves to deviceStore.getAsset(assetIds.get(p)),
     * and a null list shows no rows.
     */
    public ArrayList<Integer> assetIds;
    /**
     * When false, the address line is hidden, and binding neither writes to the registry nor
     * resolves an address.
     */
    public boolean showDetails;
    public AssetRegistry deviceStore;

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int p) {
        HomeViewHolder holder = (HomeViewHolder) viewHolder;
        AssetItem item = deviceStore.getAsset(assetIds.get(p));

        holder.assetName.setText(item.assetName);

        // A pinned asset, or one whose details carry a negative device id, takes the else branch
        // at the bottom and shows the expiry card instead of live data.
        if (!item.pinned && item.details.deviceId >= 0) {
            // These calls undo whatever an earlier bind of this recycled holder hid, starting with
            // the expiry card used by the other branch.
            holder.expiryCard.setVisibility(View.GONE);
            holder.assetIcon.setVisibility(View.VISIBLE);
            holder.dateTime.setVisibility(View.VISIBLE);
            holder.speedWrapper.setVisibility(View.VISIBLE);
            holder.address.setVisibility(View.VISIBLE);
            holder.booleanList.setVisibility(View.VISIBLE);

            holder.assetIcon.setImageResource(ServerClient.findMarkerIcon(context, item.location.status, item.assetClass, item.typeCode));
            final TrackPoint lastPlainPosition = item.location;

            // The same towerPosition check picks the tower-location wording of the address
            // below, so keep the two in step.
            if (lastPlainPosition.towerPosition == null)
                holder.dateTime.setText(ServerClient.formatDateTime(lastPlainPosition.receivedAt));
            else
                holder.dateTime.setText(ServerClient.formatDateTime(lastPlainPosition.towerTime));

            // The cast truncates toward zero, so a speed of 45.9 is shown as "45".
            holder.speed.setText(String.valueOf((int) lastPlainPosition.speed));

            if (showDetails) {
                // The item is stored back into the registry under its own asset id before its
                // address is resolved with the context.
                deviceStore.putAsset(item.assetId, item);
                if (lastPlainPosition.towerPosition == null)
                    holder.address.setText(item.resolveAddress(context, false));
                else
                    holder.address.setText("'GPS not fixed, showing tower location'\n" + item.resolveAddress(context, false));
                holder.address.setVisibility(View.VISIBLE);
            } else {
                holder.address.setVisibility(View.GONE);
            }

            // This list is rebuilt on every bind in a fixed order. The ignition, power and parking
            // chips always appear; the others appear only when the item reports the matching
            // feature or a non-negative reading.
            ArrayList<Category> booleans = new ArrayList<>();

            // Status values 2, 3 and 4 give the green chip; any other value, negatives included,
            // gives the red one.
            if (lastPlainPosition.status >= 2 && lastPlainPosition.status < 5) { // ignition on
                booleans.add(new Category(context.getString(R.string.ignition_on),
                        ServerClient.getDrawableCompat(context, R.drawable.ic_car_key_green_48dp), null));
            } else {
                booleans.add(new Category(context.getString(R.string.ignition_off),
                        ServerClient.getDrawableCompat(context, R.drawable.ic_car_key_red_48dp), null));
            }

            if (item.hasAc) {
                if (item.acOn) {
                    booleans.add(new Category(context.getString(R.string.ac_on),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_ac_green_32dp), null));
                } else {
                    booleans.add(new Category(context.getString(R.string.ac_off),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_ac_red_32dp), null));
                }
            }

            if (item.hasSecondEngine) {
                if (item.secondEngineOn) {
                    booleans.add(new Category(context.getString(R.string.second_engine_on),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_engine_2_green_24),null));
                } else {
                    booleans.add(new Category(context.getString(R.string.second_engine_off),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_engine_2_red_24),null));
                }
            }

            // Only a door state of exactly 0 reads as closed; every other value shows the open
            // chip.
            if (item.hasDoorSensor) {
                if (item.doorState == 0) {
                    booleans.add(new Category(context.getString(R.string.door_closed),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_car_closed_door_green_48dp), null));
                } else {
                    // open
                    booleans.add(new Category(context.getString(R.string.door_open),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_car_open_door_red_48dp), null));
                }
            }
            // The power chip follows the position's ignitionOn flag, while the other chips read
            // fields of the item.
            if (lastPlainPosition.ignitionOn) {
                booleans.add(new Category(context.getString(R.string.power_connected),
                        ServerClient.getDrawableCompat(context, R.drawable.ic_power_green_24dp),null));
            } else {
                booleans.add(new Category(context.getString(R.string.power_disconnected),
                        ServerClient.getDrawableCompat(context, R.drawable.ic_power_red_24dp),null));
            }
            if (item.parkingOn) {
                booleans.add(new Category(context.getString(R.string.parking_on),
                        ServerClient.getDrawableCompat(context, R.drawable.ic_parking_green_24dp),null));
            } else {
                booleans.add(new Category(context.getString(R.string.parking_off),
                        ServerClient.getDrawableCompat(context, R.drawable.ic_parking_red_24dp),null));
            }
            if (item.details.securitySupported) { // device supports security
                if (item.securityOn) { // security is on
                    booleans.add(new Category(context.getString(R.string.security_on),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_security_green_24dp),null));
                } else {
                    booleans.add(new Category(context.getString(R.string.security_off),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_security_red_24dp),null));
                }
            }

            // A negative reading omits the chip. Otherwise 0 to 9 is weak, 10 to 19 is normal and
            // 20 or more is strong, so a reading of 15 shows the orange icon.
            if (item.gsmSignal >= 0) {
                if (item.gsmSignal >= 20) { // strong
                    booleans.add(new Category(context.getString(R.string.gsm_strong),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_gsm_signal_green_24dp),null));
                } else if (item.gsmSignal >= 10) { // normal
                    booleans.add(new Category(context.getString(R.string.gsm_normal),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_gsm_signal_orange_24dp),null));
                } else { // weak
                    booleans.add(new Category(context.getString(R.string.gsm_weak),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_gsm_signal_red_24dp),null));
                }
            }

            // A negative count omits the chip; four or more satellites count as fixed, so exactly
            // 3 still shows the red not-fixed chip.
            if (item.satellites >= 0) {
                if (item.satellites > 3) { // GPS Fixed
                    booleans.add(new Category(context.getString(R.string.gps_fixed),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_gps_fixed_green_24dp), null));
                } else { // GPS not Fixed
                    booleans.add(new Category(context.getString(R.string.gps_not_fixed),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_gps_not_fixed_red_24dp), null));
                }
            }

            // Exact, case-sensitive match; the constant comes first, so a null assetClass is
            // simply false.
            if ("VHL".equals(item.assetClass) && item.hasImmobilizer)  {
                if (item.mobilized) {
                    booleans.add(new Category(context.getString(R.string.mobilized),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_unlocked_green_48dp), null));
                } else {
                    booleans.add(new Category(context.getString(R.string.immobilized),
                            ServerClient.getDrawableCompat(context, R.drawable.ic_locked_red_48dp), null));
                }
            }

            // A fresh holder gets its horizontal layout manager and nested adapter once. A
            // recycled holder keeps its adapter, whose items are swapped for the new list and then
            // fully redrawn.
            if (holder.booleanList.getAdapter() == null) {
                holder.booleanList.setLayoutManager(new LinearLayoutManager(context,
                        RecyclerView.HORIZONTAL, false));
                holder.booleanList.setAdapter(new CaptionListAdapter(context, booleans));
            } else {
                CaptionListAdapter adapter = (CaptionListAdapter) holder.booleanList.getAdapter();
                adapter.items = booleans;
                adapter.notifyDataSetChanged();
            }

            // when both are valid
            AssetInfo info = deviceStore.listener;

            // The warning needs a positive timestamp on the item and a registry listener whose
            // engineState is 1 or 2; otherwise it is hidden.
            if (item.updatedAt > 0L && info != null && (1 <= info.engineState && info.engineState <= 2)) {
                // Milliseconds until the timestamp are divided by 86,400,000 per day. The long
                // division truncates toward zero, so 36 hours ahead gives 1, 36 hours past gives
                // -1, and 12 hours past gives 0, which lands in the expiring wording.
                long diffInDays = (item.updatedAt - System.currentTimeMillis())/ (1000 * 60 * 60 * 24);

                // Zero through 6 days show the "expires on" wording, and 7 or more, such as a date
                // ten days away, hide the warning.
                if (diffInDays < 0) { // validity expire
                    holder.validityWarning.setVisibility(View.VISIBLE);
                    holder.validityWarning.setText("*Subscription expired on " + ServerClient.formatDate(item.updatedAt));
                } else if (diffInDays < 7) { // validity expiring
                    holder.validityWarning.setVisibility(View.VISIBLE);
                    holder.validityWarning.setText("*Subscription expires on " + ServerClient.formatDate(item.updatedAt));
                } else {
                    holder.validityWarning.setVisibility(View.GONE);
                }
            } else {
                holder.validityWarning.setVisibility(View.GONE);
            }
        } else {
            // With no live data for this asset, every data view is hidden, including a warning
            // left over from an earlier bind.
            holder.assetIcon.setVisibility(View.GONE);
            holder.dateTime.setVisibility(View.GONE);
            holder.speedWrapper.setVisibility(View.GONE);
            holder.address.setVisibility(View.GONE);
            holder.booleanList.setVisibility(View.GONE);
            holder.validityWarning.setVisibility(View.GONE);

            // Pinned takes precedence in the wording; reaching the unpinned case here means the
            // device id was negative.
            if (item.pinned)
                holder.expiryNotice.setText("SUBSCRIPTION EXPIRED");
            else
                holder.expiryNotice.setText("NO DEVICE INSTALLED");
            holder.expiryCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringHelper.inflate(parent, R.layout.layout_home_recycler_row, parent, false);
        return new HomeViewHolder(v);
    }

    /**
     * The registry comes from AssetRegistry.getInstance(), and the id list is kept as given, so a
     * caller that changes the list must notify the adapter.
     */
    public HomeAdapter(Context context, ArrayList<Integer> items, boolean showDetails) {
        this.context = context;
        this.assetIds = items;
        this.showDetails = showDetails;
        this.deviceStore = AssetRegistry.getInstance();
    }

    @Override
    public int getItemCount() {
        return assetIds != null ? assetIds.size() : 0;
    }

    /**
     * Holds the row's views, found once per inflated layout so that binding only sets content and
     * visibility.
     */
    public class HomeViewHolder extends RecyclerView.ViewHolder {
        public ImageView assetIcon;
        public TextView assetName;
        public TextView dateTime;
        public View speedWrapper;
        public TextView speed;
        public TextView address;
        /**
         * Nested chip list that gets its adapter on the first full bind of this holder and keeps
         * it afterwards.
         */
        public RecyclerView booleanList;
        public TextView validityWarning;
        public View expiryCard;
        public TextView expiryNotice;

        public HomeViewHolder(View v) {
            super(v);
            assetIcon = v.findViewById(R.id.asset_icon);
            assetName = v.findViewById(R.id.asset_name);
            dateTime = v.findViewById(R.id.list_date_time);
            speedWrapper = v.findViewById(R.id.speed_wrapper);
            speed = v.findViewById(R.id.speed);
            address = v.findViewById(R.id.address);
            booleanList = v.findViewById(R.id.home_boolean_list);
            validityWarning = v.findViewById(R.id.validity_warning);
            expiryCard = v.findViewById(R.id.expiry_notice_card);
            expiryNotice = v.findViewById(R.id.expiry_notice);
        }
    }
}

/*
 * Shows a small popup for switching the map between normal, hybrid and terrain display and for
 * toggling the traffic layer. Each choice is saved to shared preferences under map_type or
 * map_traffic. The popup view, its window and its four buttons are built on the first show and
 * reused afterwards. The current choice is marked by giving the chosen button a rounded-rectangle
 * background. The button fields stay null until that first show, so the update methods need show
 * to have run first.
 */
package app.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.renretia.gps.R;

public class MapTypePopup {

    public final Activity activity;
    public final GoogleMap map;
    public final View anchor;
    public final SharedPreferences prefs;

    public View popupView;
    public PopupWindow popupWindow;

    public ImageView defaultTypeButton;
    public ImageView satelliteButton;
    public ImageView terrainButton;
    public ImageView trafficButton;

    public MapTypePopup(Activity activity, GoogleMap map, View anchor, SharedPreferences prefs) {
        this.activity = activity;
        this.map = map;
        this.anchor = anchor;
        this.prefs = prefs;
    }

    /**
     * A rounded-rectangle background marks traffic as on, and a null background marks it as off.
     */
    public final void updateTrafficButton(boolean show) {
        trafficButton.setBackground(show ? ServerClient.getDrawableCompat(activity, R.drawable.map_type_rounded_rectangle) : null);
    }

    /**
     * All three type highlights are cleared first so that only one can remain. A type other than
     * normal, hybrid or terrain, such as satellite, leaves none highlighted.
     */
    public final void updateTypeHighlight(int type) {
        defaultTypeButton.setBackground(null);
        satelliteButton.setBackground(null);
        terrainButton.setBackground(null);

        switch (type) {
            case GoogleMap.MAP_TYPE_NORMAL:
                defaultTypeButton.setBackground(ServerClient.getDrawableCompat(activity, R.drawable.map_type_rounded_rectangle));
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                satelliteButton.setBackground(ServerClient.getDrawableCompat(activity, R.drawable.map_type_rounded_rectangle));
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                terrainButton.setBackground(ServerClient.getDrawableCompat(activity, R.drawable.map_type_rounded_rectangle));
                break;
        }
    }

    public void show(int mapType, boolean trafficEnabled) {
        // The popup is built only once, and the mapType and trafficEnabled arguments are applied
        // only on this first call; later calls show the highlights left by the popup's own clicks.
        if (popupView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            popupView = inflater.inflate(R.layout.map_type_popup_window_layout, null);

            popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            defaultTypeButton = popupView.findViewById(R.id.map_type_default);
            defaultTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    setMapType(MapTypePopup.this, GoogleMap.MAP_TYPE_NORMAL);
                }
            });

            satelliteButton = popupView.findViewById(R.id.map_type_satellite);
            satelliteButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    setMapType(MapTypePopup.this, GoogleMap.MAP_TYPE_HYBRID);
                }
            });

            terrainButton = popupView.findViewById(R.id.map_type_terrain);
            terrainButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    setMapType(MapTypePopup.this, GoogleMap.MAP_TYPE_TERRAIN);
                }
            });

            trafficButton = popupView.findViewById(R.id.map_option_traffic);
            trafficButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (map != null) {
                        trafficButton.setBackground(null);
                        // The new state is the inverse of what the map reports rather than of the
                        // saved preference, so the button stays in step with the map.
                        boolean show = !map.isTrafficEnabled();
                        // The preference is saved before the map changes; apply writes it
                        // asynchronously.
                        prefs.edit().putBoolean("map_traffic", show).apply();
                        updateTrafficButton(show);
                        map.setTrafficEnabled(show);
                    }
                }
            });

            updateTypeHighlight(mapType);
            updateTrafficButton(trafficEnabled);
        }

        // Placed at the top-end corner of the anchor's window, with offsets of 12 dp and 92 dp
        // converted to pixels.
        popupWindow.showAtLocation(anchor,
                Gravity.TOP | Gravity.END,
                ServerClient.dpToPx(activity, 12),
                ServerClient.dpToPx(activity, 92));
    }

    /**
     * Static helper that the type buttons call with their popup. It does nothing when there is no
     * map or when the map already has the requested type, so a repeated tap writes no preference.
     */
    public static void setMapType(MapTypePopup popup, int type) {
        if (popup.map != null && popup.map.getMapType() != type) {
            popup.prefs.edit().putInt("map_type", type).apply();
            popup.updateTypeHighlight(type);
            popup.map.setMapType(type);
        }
    }
}

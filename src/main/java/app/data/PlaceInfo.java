/*
 * Field bag for a typed, timestamped place with a position, a distance and an attached JSON
 * payload.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class PlaceInfo {
    public int type;
    public long timestamp;
    public String title;
    public LatLng position;
    public double distance;
    public JSONObject payload;
}

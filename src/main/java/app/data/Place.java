/*
 * Map place with a title, a subtitle and a LatLng position, all set by the constructor.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    public String title, subtitle;

    public LatLng position;

    public Place(String title, String subtitle, LatLng position) {
        this.title = title;
        this.subtitle = subtitle;
        this.position = position;
    }
}

/*
 * Named point given in latitude and longitude degrees, matched against asset positions within a
 * fixed radius.
 */
package app.data;

public class GeoFence {
    public double latitude;
    public double longitude;
    public String name;

    public GeoFence(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }
}

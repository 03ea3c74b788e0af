/*
 * Ordered waypoint with a name, a description and optional boxed coordinates. checked starts equal
 * to enabled, so only enabled waypoints begin checked.
 */
package app.data;

public class Waypoint {
    public int rank;
    public String name, description;
    public boolean checked, enabled;
    public Double latitude;
    public Double longitude;

    public Waypoint(int rank, String name, String description, Double latitude, Double longitude, boolean enabled) {
        this.rank = rank;
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enabled = enabled;
        this.checked = enabled;
    }
}

/*
 * Tracking times, ids and limits with fixed starting values and empty text.
 */
package app.data;

public class Tracker {
    public long firstSeen = 0, lastSeen = 0, startTime = -1, endTime = -1, lastId = -1;
    public double lowest = 0.0, tolerance = -0.001;
    public String text = "";
}

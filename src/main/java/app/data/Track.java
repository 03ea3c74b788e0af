/*
 * Field bag for a titled, timestamped entry with a kind, detail text and a done flag.
 */
package app.data;

public class Track {
    public int kind;
    public boolean done;
    public long timestamp;
    public String title, detail;
}

/*
 * Display entry with a code, title, subtitle, link and image link; the constructor does not set
 * the selected flag, so it starts false.
 */
package app.data;

public class Record {
    public String title;
    public String url;
    public boolean selected;

    public int code;

    public String imageUrl;
    public String subtitle;

    public Record(int code, String title, String subtitle, String url, String imageUrl) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.imageUrl = imageUrl;
    }
}

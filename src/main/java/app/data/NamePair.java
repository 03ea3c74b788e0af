/*
 * Simple pair of a string key and a string value.
 */
package app.data;

public class NamePair {
    public String key, value;

    public NamePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

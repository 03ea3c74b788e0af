/*
 * Labelled group identified by an integer code, holding its list of code/label entries as passed
 * in.
 */
package app.data;

import java.util.ArrayList;

public class GroupInfo {
    public int code;

    public ArrayList<CodeLabel> entries;

    public String label;
    public GroupInfo(int code, String label, ArrayList<CodeLabel> entries) {
        this.code = code;
        this.label = label;
        this.entries = entries;
    }
}

/*
 * Pairs an integer code with a text label.
 */
package app.data;

public class CodeLabel {
    public String label;
    public int code;
    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }
}

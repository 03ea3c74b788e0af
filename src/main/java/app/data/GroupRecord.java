/*
 * Labelled record with an integer code, a numeric amount, and a minimum and maximum count, all set
 * together by the constructor.
 */
package app.data;

public class GroupRecord {
    public int code;

    public String label;

    public double amount;

    public GroupRecord(int code, String label, double amount, int minCount, int maxCount) {
        this.code = code;
        this.label = label;
        this.amount = amount;
        this.minCount = minCount;
        this.maxCount = maxCount;
    }

    public int minCount, maxCount;
}

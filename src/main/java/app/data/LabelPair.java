/*
 * Pairs a display label with a code for the same item.
 */
package app.data;

public class LabelPair {
   public String label;
   public String code;

   public LabelPair(String localLabel, String serverCode) {
      this.label = localLabel;
      this.code = serverCode;
   }
}

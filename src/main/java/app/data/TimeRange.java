package app.data;

/**
 * Plain holder; no range check is made on hours, minutes or days.
 */
public class TimeRange {
   public int days;
   public int stopped;
   public int ignitionOn;
   public int engineOn;
   public int moving;
}

package app.data;

/**
 * Plain holder of the number of assets in each status; no check is made on the counts.
 */
public class TimeRange {
   public int notUpdated;
   public int stopped;
   public int ignitionOn;
   public int engineOn;
   public int moving;
}

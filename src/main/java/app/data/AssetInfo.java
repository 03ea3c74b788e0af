/*
 * Holds one asset's name, trip count and last event id, and keeps its ignition and engine states
 * both as raw codes and as flags that are true when the code is 2.
 */
package app.data;

public class AssetInfo {
   public String name;
   public boolean ignitionOff;
   public int ignitionState;
   public boolean engineOff;
   public int engineState;
   public int tripCount;
   public int lastEventId;

   public AssetInfo(int id, String text, int status1, int status2, int count, int references) {
      this.name = text;
      this.ignitionState = status1;
      this.ignitionOff = status1 == 2;
      this.engineState = status2;
      this.engineOff = status2 == 2;
      this.tripCount = count;
      this.lastEventId = references;
   }
}

/*
 * Holds one reported position of a tracked asset, with its speed, bearing, status, times, distance
 * figures, and the cell tower position and address. The getters return these same fields, and
 * getDateTime returns receivedAt.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

public class TrackPoint {
   public LatLng position;
   public double odometer;
   public long idleTime;
   public int status;
   public double speed;
   public double bearing;
   public long stopTime;
   public long movingTime;
   public double distanceTravelled;
   public LatLng towerPosition;
   public String towerAddress;
   public String address;
   public boolean ignitionOn;
   public long statusSince;
   public long towerTime;
   public long receivedAt;

   public LatLng getLatLng() {
      return position;
   }
   public int getStatus() {
      return status;
   }
   public double getSpeed() {
      return speed;
   }
   public double getBearing() {
      return bearing;
   }
   public long getDateTime() {
      return receivedAt;
   }
}

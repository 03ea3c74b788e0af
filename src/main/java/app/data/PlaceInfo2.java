package app.data;

import com.google.android.gms.maps.model.LatLng;

public class PlaceInfo2 {
   public int id;
   public String name;
   public LatLng position;
   public double radius;

   /**
    * Plain holder; the position and radius are stored unchecked.
    */
   public PlaceInfo2(int id, String name, LatLng position, double radius) {
      this.id = id;
      this.name = name;
      this.position = position;
      this.radius = radius;
   }
}

/*
 * Mutable value object pairing a numeric id and a name with a map LatLng and a radius. Every field
 * is public and can be changed after construction.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

public class NamedPlace {
   public int id;
   public String name;
   public LatLng position;
   public double radius;

   /**
    * Plain holder; the position and radius are stored unchecked.
    */
   public NamedPlace(int id, String name, LatLng position, double radius) {
      this.id = id;
      this.name = name;
      this.position = position;
      this.radius = radius;
   }
}

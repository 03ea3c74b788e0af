/*
 * Blends two map positions linearly by a fraction from 0 to 1, crossing the ±180° longitude line
 * when that way is shorter.
 */
package app.data;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {

   public static class LinearLatLngInterpolator implements LatLngInterpolator {
      public LatLng interpolate(float fraction, LatLng startPose, LatLng endPose) {
         double lat = (endPose.latitude - startPose.latitude) * (double) fraction + startPose.latitude;
         double lng = endPose.longitude - startPose.longitude;
         // Take the shorter way across the antimeridian
         if (Math.abs(lng) > 180.0D) {
            // For example, with start 170 and end -170 the difference -340 becomes 20, so a
            // fraction of 0.5 gives 170 + 10 = 180.
            lng -= Math.signum(lng) * 360.0D;
         }

         lng = lng * (double) fraction + startPose.longitude;
         return new LatLng(lat, lng);
      }
   }
}

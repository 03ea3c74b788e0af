/*
 * Lets an Android property animator move a map position by turning each animation fraction into a
 * LatLng between the start and end values.
 */
package app.data;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngEvaluator implements TypeEvaluator {
   public final LatLngInterpolator interpolator;

   public LatLngEvaluator(LatLngInterpolator interpolator) {
      this.interpolator = interpolator;
   }

   @Override
   public Object evaluate(float fraction, Object startValue, Object endValue) {
      LatLng startPose = (LatLng) startValue;
      LatLng endPose = (LatLng) endValue;
      // The cast requires the interpolator to be a LinearLatLngInterpolator; any other
      // implementation throws ClassCastException here.
      return ((LatLngInterpolator.LinearLatLngInterpolator) this.interpolator).interpolate(fraction, startPose, endPose);
   }
}

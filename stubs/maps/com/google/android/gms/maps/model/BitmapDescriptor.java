// Stand-in for Google Maps' BitmapDescriptor (Play services absent here): holds the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }
}

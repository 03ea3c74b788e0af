// Stand-in for Google Maps' UiSettings: keeps what is set so it can be read.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
}

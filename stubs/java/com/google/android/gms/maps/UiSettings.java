/* Stand-in for Google Maps' UiSettings: switches for map controls; nothing is drawn, so they keep
 * nothing. */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    /** setZoomControlsEnabled. */
    public void a(boolean enabled) {
    }

    /** setMyLocationButtonEnabled. */
    public void b(boolean enabled) {
    }

    /** setMapToolbarEnabled. */
    public void c(boolean enabled) {
    }
}

// Stand-in for Google Play services maps (no renderer): keeps the map's UI switches.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean my_location_button_enabled = true;
	private boolean zoom_controls_enabled = true;

	public boolean isMyLocationButtonEnabled() {
		return my_location_button_enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoom_controls_enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		my_location_button_enabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoom_controls_enabled = enabled;
	}
}

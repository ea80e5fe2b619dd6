// Stand-in for Google Play services maps (no renderer): a latitude/longitude rectangle, which may cross
// the 180th meridian (then southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest.latitude > northeast.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double lng_span = northeast.longitude - southwest.longitude;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, southwest.longitude + (lng_span < 0 ? lng_span + 360 : lng_span) / 2);
	}
}

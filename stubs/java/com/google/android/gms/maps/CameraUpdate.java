// Stand-in for Google Play services maps (no renderer): a camera move, either to a point and zoom or to fit
// bounds (with padding in pixels) into the map's view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The position the camera takes when this move is applied to a map shown in view. Bounds are fitted
	 * with 256 dp tiles in Web Mercator; before the view has a size, the zoom stays as it is.
	 */
	public CameraPosition positionFrom(CameraPosition current, View view) {
		if (bounds == null) {
			return new CameraPosition(target, zoom);
		}
		int width = view == null ? 0 : view.getWidth() - 2 * padding;
		int height = view == null ? 0 : view.getHeight() - 2 * padding;
		float new_zoom = current.zoom;
		if (width > 0 && height > 0) {
			double tile = 256 * view.getResources().getDisplayMetrics().density;
			double lng_span = bounds.northeast.longitude - bounds.southwest.longitude;
			double x = (lng_span < 0 ? lng_span + 360 : lng_span) / 360;
			double y = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
			double scale = Math.min(width / tile / x, height / tile / y);
			new_zoom = (float) Math.max(2, Math.min(21, Math.log(scale) / Math.log(2)));
		}
		return new CameraPosition(bounds.getCenter(), new_zoom);
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}
}

// Stand-in for the maps extensions library (pl.mg6.android.maps.extensions) over the Google Play services
// maps stand-in (no renderer): keeps the markers, camera, map type, my-location flag, UI settings,
// info-window adapter and listeners. clickMarker and clickInfoWindow act as the user's taps.
package pl.mg6.android.maps.extensions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoContents(Marker marker);

		View getInfoWindow(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final List<Marker> markers = new ArrayList<Marker>();
	/** The map's view, set by SupportMapFragment once it exists; its size fits bounds. */
	View view;
	private final UiSettings ui_settings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int map_type = com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL;
	private boolean my_location_enabled;
	private InfoWindowAdapter info_window_adapter;
	private OnCameraChangeListener camera_change_listener;
	private OnInfoWindowClickListener info_window_click_listener;
	private OnMarkerClickListener marker_click_listener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Moves the camera at once; the camera-change listener hears of it afterwards on the main thread, as
	 * after a map's animation.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.positionFrom(camera, view);
		final CameraPosition moved_to = camera;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if (camera_change_listener != null) {
					camera_change_listener.onCameraChange(moved_to);
				}
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public int getMapType() {
		return map_type;
	}

	/** A copy, so callers may remove markers while walking it. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public UiSettings getUiSettings() {
		return ui_settings;
	}

	public boolean isMyLocationEnabled() {
		return my_location_enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		info_window_adapter = adapter;
	}

	public void setMapType(int type) {
		map_type = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		my_location_enabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		camera_change_listener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		info_window_click_listener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		marker_click_listener = listener;
	}

	/**
	 * The user taps marker: the marker click listener comes first; unless it takes the tap, the camera
	 * moves to the marker and its info window opens. Returns the info window's view (from the adapter), or
	 * null when the tap was taken or no adapter gives one.
	 */
	public View clickMarker(Marker marker) {
		if (marker_click_listener != null && marker_click_listener.onMarkerClick(marker)) {
			return null;
		}
		animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
		View window = null;
		if (info_window_adapter != null) {
			window = info_window_adapter.getInfoWindow(marker);
			if (window == null) {
				window = info_window_adapter.getInfoContents(marker);
			}
		}
		return window;
	}

	/** The user taps marker's open info window. */
	public void clickInfoWindow(Marker marker) {
		if (info_window_click_listener != null) {
			info_window_click_listener.onInfoWindowClick(marker);
		}
	}
}

// Stand-in for the maps extensions library (pl.mg6.android.maps.extensions) over the Google Play services
// maps stand-in (no renderer): a marker on the map, with the app's data.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class Marker {
	private final GoogleMap map;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final boolean visible;
	private Object data;

	Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		icon = options.getIcon();
		visible = options.isVisible();
	}

	public Object getData() {
		return data;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public LatLng getPosition() {
		return position;
	}

	/** No caller gives a marker a snippet, so there is none. */
	public String getSnippet() {
		return null;
	}

	public boolean isVisible() {
		return visible;
	}

	public void remove() {
		map.markers.remove(this);
	}

	public void setData(Object data) {
		this.data = data;
	}
}

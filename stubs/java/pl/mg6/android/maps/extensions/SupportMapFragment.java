// Stand-in for the maps extensions library (pl.mg6.android.maps.extensions) over the Google Play services
// maps stand-in (no renderer): a fragment whose view is an empty FrameLayout and which holds the map.
package pl.mg6.android.maps.extensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new FrameLayout(inflater.getContext());
		return map.view;
	}

	public GoogleMap getExtendedMap() {
		return map;
	}
}

package ch.sbb.prail.widgets.map;

import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.solderia.android.loghelpers.L;

import com.google.android.gms.maps.model.LatLng;

public class CenterMapViewClient extends WebViewClient {
	String center_and_marker_url;

	/**
	 * The coordinates are built into a javascript: URL once, so the loaded page must define
	 * centerAt(latitude, longitude).
	 */
	public CenterMapViewClient(LatLng pos) {
		center_and_marker_url = "javascript:centerAt(" + pos.latitude + "," + pos.longitude + ")";
		Log.d(L.TAG(this), "Centering map at" + pos.latitude + " " + pos.longitude);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d(L.TAG(this), "Centering at " + center_and_marker_url);
		view.loadUrl(center_and_marker_url);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent keyEvent) {
		// .. do nothing
		return true;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean should_override = true;
		// Only the app's own asset pages may load; the whole url is checked, since a host holds
		// no scheme or path.
		if (url.startsWith("file:///android_asset/")) {
			should_override = false;
			Log.d(L.TAG(this), url + " executed" );
		} else {
			Log.d(L.TAG(this), url + " blocked" );			
		}
		return should_override; // disable change of url
	}
}

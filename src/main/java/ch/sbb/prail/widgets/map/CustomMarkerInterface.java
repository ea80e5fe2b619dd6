/*
 * Hands a map page's JavaScript the marker image and size for one parking lot, through methods a
 * WebView can call by name.
 */
package ch.sbb.prail.widgets.map;

import android.webkit.JavascriptInterface;

import at.solderia.android.loghelpers.L;

import ch.sbb.prail.ParkIt;
import ch.sbb.prail.parkinglot.ParkingLot;

import com.apptentive.android.sdk.Log;

public class CustomMarkerInterface {
    ParkingLot pl;
    int map_width;

    public CustomMarkerInterface(ParkingLot pl, int map_width) {
        Log.d(L.TAG(this), "Creating java script for parkinglot "
                                    + pl.id + " and map width " + map_width);
        this.pl = pl;
        this.map_width = map_width;
    }

    @JavascriptInterface
    public String marker_url() {
        if (pl.has_custom_pin()) {
            return pl.pin_url();
        } else {
            return "file:///android_asset/pin_private_free.png";
        }
    }

    @JavascriptInterface
    public int width() {
        // This is 40 percent of the map width, converted to density-independent units: 1080 px at
        // density 3 gives 1080 / 2.5 / 3 = 144.
        return (int) (map_width / 2.5f / ParkIt.CONTEXT().getResources().getDisplayMetrics().density);
    }

    @JavascriptInterface
    public int height() {
        // Keeps a fixed aspect ratio, so width 144 gives 178 after truncation.
        return (int) (width() * 1.2410715f);
    }

}

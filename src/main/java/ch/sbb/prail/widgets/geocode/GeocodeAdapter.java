/*
 * List adapter for geocoded address suggestions, each shown through its toString, which is its
 * address. viewport_of scans the items in order and returns the viewport of the first one whose
 * address equals the given text exactly, or null when none matches.
 */
package ch.sbb.prail.widgets.geocode;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import at.solderia.android.loghelpers.L;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class GeocodeAdapter extends ArrayAdapter<GeocodedAddress> {

    public GeocodeAdapter(final Context context, final int resource, final int textViewResourceId, final ArrayList<GeocodedAddress> addresses) {
        super(context, resource, textViewResourceId, addresses);
    }

    public LatLngBounds viewport_of(String address) {
        for (int i = 0; i < getCount(); i++) {
            Log.d(L.TAG(this), address + "||" + getItem(i).address);
            if (getItem(i).address.equals(address)) {
                return getItem(i).viewport;
            }
        }
        return null;
    }

}

/*
 * Handles the Enter key in the search field: if the typed address has already been geocoded it
 * runs the search, otherwise it starts geocoding. The geocoder is held weakly, so this listener
 * does not keep it alive.
 */
package ch.sbb.prail.widgets.geocode;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;

import java.lang.ref.WeakReference;

public class AutoCompleteListener implements TextView.OnEditorActionListener {

    private final WeakReference<Geocoder>
            geocoderRef;

    public AutoCompleteListener(Geocoder geocoder) {

        this.geocoderRef = new WeakReference<>(geocoder);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Geocoder geocoder = this.geocoderRef.get();
        // With a null event or a collected geocoder, false is returned and the default handling
        // applies.
        if (geocoder != null && event != null) {
            Log.d(L.TAG(this), event.getAction() + " " + event.getKeyCode());
            // Only the key-down of Enter is consumed; returning true stops any further handling of
            // that event.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (geocoder.address_was_geocoded()) {
                    geocoder.search();
                } else {
                    geocoder.initiate_geocoding();
                }
                return true;
            }
        }
        return false;
    }
}

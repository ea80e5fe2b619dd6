/*
 * Decides on each text change in the search field whether to start a delayed geocoding lookup. It
 * holds the latest WaitAndThenGeocode task and cancels it on every change. A new task starts only
 * when the address has at least four characters, the text did not shrink, and the address has not
 * been geocoded yet.
 */
package ch.sbb.prail.widgets.geocode;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;

import java.lang.ref.WeakReference;

public class ShouldGeocodeTextWatcher implements TextWatcher {

    private final WeakReference<Geocoder> geocoderRef;
    WaitAndThenGeocode waitAndThenGeocode;

    public static final int MIN_CHARS_TO_GEOCODE = 4;
    int last_length;

    public ShouldGeocodeTextWatcher(Geocoder geocoder) {
        this.geocoderRef = new WeakReference<>(geocoder);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Length before the edit, which onTextChanged compares against to detect deletions.
        this.last_length = s.toString().length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(L.TAG(this), "ontextChanged " + s.toString());
        if (geocoderRef.get() != null) {
            Geocoder gc = geocoderRef.get();
            gc.update_visibility_of_delete_text_button();
            // Any pending lookup is cancelled, so each new keystroke restarts the wait and a text
            // cut below the minimum gets no suggestions for its old form.
            if (waitAndThenGeocode != null) {
                waitAndThenGeocode.cancel(true);
            }
            // No lookup happens below MIN_CHARS_TO_GEOCODE: 'Ber' has 3 characters and stays out,
            // while 'Bern' with 4 qualifies. The spinner is hidden in these branches.
            if (S.is_empty(gc.address())) {
                Log.d(L.TAG(this), "Addresss empty " + gc.address());
                gc.hide_progress();
            } else if (gc.address().length() < MIN_CHARS_TO_GEOCODE) {
                Log.d(L.TAG(this), "To little chars: " + gc.address());
                gc.hide_progress();
            } else {
                // Shrinking text, such as deleting one letter to go from 6 to 5 characters, hides
                // the spinner and starts no lookup, so deletions never trigger geocoding.
                if (s.length() < last_length){
                    gc.hide_progress();
                }
                else if (gc.address_was_geocoded()) {
                    Log.d(L.TAG(this), "Changed address was geocoded");
                } else {
                    gc.show_progress();
                    if (waitAndThenGeocode != null) {
                        waitAndThenGeocode.cancel(true);
                    }
                    // The task captures the address at this moment, so its result matches the text
                    // typed when the wait began.
                    waitAndThenGeocode = new WaitAndThenGeocode(gc.address(), gc);
                    waitAndThenGeocode.execute();

                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}

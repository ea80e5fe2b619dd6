/*
 * Runs off the main thread. It sleeps one second, and then, if it was neither cancelled nor lost
 * its geocoder, it requests the address from the backend. It sorts the results nearest first and
 * hands them to the geocoder in a GeocodeAdapter built with the suggestion layout. Every request
 * that completes ends by hiding the progress indicator.
 */
package ch.sbb.prail.widgets.geocode;

import android.os.AsyncTask;
import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.toasthelpers.T;

import ch.sbb.prail.ParkIt;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.ParkitBackend;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Waits a moment and, unless cancelled in the meantime by further input, geocodes the address
 * and passes the suggestions to the geocoder.
 */
public class WaitAndThenGeocode extends AsyncTask<Void, Void, Void> {


    /**
     * Held weakly, so a pending task does not keep the geocoder alive; if the geocoder has been
     * collected, the task ends without a request.
     */
    WeakReference<Geocoder> gc_ref;
    String address;
    private static final float SECONDS_TO_WAIT_BEFORE_GEOCODE = 1.0f;


    public WaitAndThenGeocode(String address, Geocoder gc){
        this.address = address;
        this.gc_ref = new WeakReference<>(gc);
        Log.d(L.TAG(this), "Created for " + gc.getClass().getSimpleName());
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Log.d(L.TAG(this), "Waiting " + SECONDS_TO_WAIT_BEFORE_GEOCODE * 1000 + " before continuing.. ");
            // cancel(true) from the text watcher interrupts this sleep, which ends the task at
            // once; a cancel arriving after the sleep is caught by the isCancelled check below.
            Thread.sleep((long) (SECONDS_TO_WAIT_BEFORE_GEOCODE * 1000));
        } catch (InterruptedException e) {
            Log.d(L.TAG(this), "Was interrupted");
            return null;
        }
        if (gc_ref.get() == null) {
            Log.d(L.TAG(this), "Geocoder was null");
        } else {
            Geocoder gc = gc_ref.get();
            if (isCancelled()) {
                Log.d(L.TAG(this), "Was cancelled");
            } else {
                Log.d(L.TAG(this), "Executing...");
                JsonFacade.Response geocoding_response = ParkitBackend.geocode(address);
                if (geocoding_response.is_successful()) {
                    ArrayList<GeocodedAddress> addresses = (ArrayList<GeocodedAddress>) geocoding_response.content();
                    // An empty result is reported with the geocoding-failed string, but it is
                    // still passed on as an empty suggestion list.
                    if (addresses.size() == 0) {
                        T.toast_short(R.string.android_searchbar_geocoding_failed);
                    }
                    // Uses GeocodedAddress.compareTo, which puts the result nearest to the last
                    // known location first.
                    Collections.sort(addresses);
                    gc.update_geocode_suggestions(new GeocodeAdapter(
                            ParkIt.CONTEXT(),
                            R.layout.search_autosuggestion,
                            R.id.formatted_address,
                            addresses)
                    );
                } else {
                    // On failure no suggestions are passed on, and the keyboard is hidden after
                    // the failure string is reported.
                    T.toast_short(R.string.android_searchbar_geocoding_failed);
                    gc.hide_keyboard();
                }
                gc.hide_progress();
            }
        }
        return null;
    }
}

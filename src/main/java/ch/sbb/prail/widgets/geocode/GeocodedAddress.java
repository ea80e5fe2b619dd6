/*
 * A geocoding result with address text, coordinates and viewport. Results compare by straight-line
 * distance in whole metres from the location LocationService reports, nearest first, and a null
 * other sorts before this one.
 */
package ch.sbb.prail.widgets.geocode;

import android.location.Location;

import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.Util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * This represents a result of a geocoding request
 */
public class GeocodedAddress implements Comparable<GeocodedAddress> {
    public String address;
    public Double lat, lng;
    private LatLng pos;
    public LatLngBounds viewport;

    @Override
    public int compareTo(GeocodedAddress another) {
        return another == null ?
                1 :
                distance_to_current_pos().compareTo(another.distance_to_current_pos());
    }

    public Integer distance_to_current_pos(){
        Location current_pos = LocationService.get_last_known_location(true);
        // With no known location every distance is 0, so all results compare equal and a sort
        // keeps their order.
        return current_pos == null ?
                0 :
                (int)current_pos.distanceTo(Util.as_location(position_as_lat_lng()));
    }

    public LatLng position_as_lat_lng() {
        // The LatLng is built on first use and cached, so later changes to lat or lng are not
        // reflected.
        if (this.pos == null) {
            this.pos = new LatLng(lat, lng);
        }
        return this.pos;
    }

    @Override
    public String toString(){
        return address;
    }
}

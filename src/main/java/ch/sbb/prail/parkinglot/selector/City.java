/*
 * Holds a city's name, status, text coordinates and sort position. Cities sort by ascending
 * position, and location() parses the coordinates into a Location, giving null when either is
 * missing or not a number.
 */
package ch.sbb.prail.parkinglot.selector;

import android.location.Location;
import android.util.Log;

import at.solderia.android.loghelpers.L;

import com.google.gson.Gson;

public class City
        implements Comparable<City> {
    public String name;
    public String status;
    public String latitude, longitude;
    /**
     * A city whose position is never set sorts after every positioned city.
     */
    public Integer position = Integer.MAX_VALUE;

    @Override
    public int compareTo(City another) {
        return another == null ?
                -1 :
                position.compareTo(another.position);
    }

    public Location location() {

        Location location = new Location("");
        try {
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
        } catch (Exception e) {
            Log.w(L.FIX_ME(this), "Received an invalid city: " + new Gson().toJson(this), e);
            location = null;
        }

        return location;
    }


}

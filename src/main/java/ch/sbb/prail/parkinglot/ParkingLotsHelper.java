/*
 * Static helpers that compare carpark marker icons and order lots for display, with booked lots
 * first and then the rest by distance to a point.
 */
package ch.sbb.prail.parkinglot;

import android.location.Location;
import android.util.Log;

import ch.sbb.prail.parkinglot.map.MarkerHelper;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ParkingLotsHelper
{
    /* Return true if both carpark markers have the same icon. Returns false if either icon is null */
    public static boolean have_same_capacity_marker(int cp1_capacity, int cp2_capacity)
    {
        // Two capacities count as the same marker when MarkerHelper maps them to equal icons, so
        // different numbers can still match.
        BitmapDescriptor cp1_icon = MarkerHelper.carpark_icon_for(cp1_capacity);
        BitmapDescriptor cp2_icon = MarkerHelper.carpark_icon_for(cp2_capacity);
        return (cp1_icon != null && cp2_icon != null) ? (cp1_icon.equals(cp2_icon)) : false;
    }

    /* Returns a list of parkinglots sorted by distance to point, parkinglots booked by me first */
    public static List<ParkingLot> sort_by_distance_to_point(Map<Long, ParkingLot> parkinglots_map, final Location point)
    {
        Log.d("Sort", "point " + point);
        // A new list built from the map's values. With a null point it is returned unsorted, in
        // the map's iteration order.
        final List<ParkingLot> result = new ArrayList<ParkingLot>(parkinglots_map.values());
        if (point != null) {
            final double point_lat = point.getLatitude();
            final double point_lng = point.getLongitude();
            Collections.sort(result, new Comparator<ParkingLot>()
            {
                @Override
                public int compare(ParkingLot p1, ParkingLot p2)
                {
                    int result;
                    // Lots actively booked by me sort before the others whatever their distance;
                    // within each group the nearer lot comes first.
                    if (p1.is_booked_by_me() && !p2.is_booked_by_me()) {
                        result = -1;
                    } else if (!p1.is_booked_by_me() && p2.is_booked_by_me()) {
                        result = 1;
                    } else {
                        float[] results = new float[3];

                        // results[0] holds the distance in metres. It is copied out before the
                        // second call reuses the array.
                        Location.distanceBetween(p1.latitude, p1.longitude, point_lat, point_lng, results);
                        Float distance_p1_point = results[0];

                        Location.distanceBetween(p2.latitude, p2.longitude, point_lat, point_lng, results);
                        Float distance_p2_point = results[0];

                        result = distance_p1_point.compareTo(distance_p2_point);
                    }

                    return result;
                }
            });
        }

        return result;
    }
}

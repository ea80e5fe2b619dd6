/*
 * Holds a shared map center, read from the last known location once, when the class is
 * initialized.
 */
package ch.sbb.prail.parkinglot.map;

import android.location.Location;

import at.solderia.library.locationservice.LocationService;

public class MapHelper {

    public static Location map_center = LocationService.get_last_known_location();
}

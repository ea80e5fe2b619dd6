package at.solderia.library.locationservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's last known position, from the platform's LocationManager, and its GPS switch.
 * init(Context, Location) has to be called before use.
 */
public final class LocationService
{
    private static LocationManager manager;
    private static Location fallback;

    private LocationService() {throw new AssertionError("Uninstantiable utility class");}

    /**
     * Call from your application's onCreate().
     * @param fallback The position get_last_known_location() gives while none is known.
     */
    public static void init(Context application_context, Location fallback)
    {
        if (application_context == null)
        {
            throw new AssertionError("Context may not be null");
        }
        manager = (LocationManager) application_context.getSystemService(Context.LOCATION_SERVICE);
        LocationService.fallback = fallback;
    }

    /**
     * The last known position, or the fallback while none is known.
     */
    public static Location get_last_known_location()
    {
        return get_last_known_location(false);
    }

    /**
     * The newest last known position of the enabled providers.
     * @param null_if_unknown Whether to give null rather than the fallback while none is known.
     */
    public static Location get_last_known_location(boolean null_if_unknown)
    {
        Location newest = null;
        for (String provider : manager.getProviders(true))
        {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
            {
                newest = location;
            }
        }
        return newest != null || null_if_unknown ? newest : fallback;
    }

    public static boolean gps_enabled()
    {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens the system's location settings, where the user can switch GPS on.
     */
    public static void enable_gps(Activity activity)
    {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}

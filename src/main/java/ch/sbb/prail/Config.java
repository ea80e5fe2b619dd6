package ch.sbb.prail;

import android.content.pm.ApplicationInfo;

import at.solderia.android.stringhelpers.S;

import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;

/**
 * App-wide settings.
 */
public final class Config
{
	/**
	 * At most this many markers of each kind are shown on the map, the nearest to its center.
	 */
	public static final int MAX_PARKINGLOT_MARKERS = 50;

	public static final int MAX_CARPARK_MARKERS = 50;

	/**
	 * Entries kept by the parking lot and car park caches.
	 */
	public static final int PARKINGLOTS_CACHE_SIZE = 500;

	public static final int CARPARKS_CACHESIZE = 500;

	/**
	 * Where the map starts: Bern.
	 */
	public static final LatLng INITIAL_MAP_CENTER = new LatLng(46.948, 7.4474);

	/**
	 * Java system property with a scheme://host[:port] (e.g. "http://127.0.0.1:43210") that
	 * replaces the one of every server URL passed through server(String).
	 */
	private static final String SERVER_PROPERTY = "prail.server";

	private Config()
	{
		throw new AssertionError("Uninstantiable utility class");
	}

	/**
	 * True for a debuggable build.
	 */
	public static boolean app_is_in_development_mode()
	{
		return (ParkIt.CONTEXT().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The url with its scheme://host[:port] replaced by the prail.server property when that is
	 * set, else the url unchanged.
	 */
	public static String server(String url)
	{
		String server = System.getProperty(SERVER_PROPERTY);
		return S.is_empty(server) ? url : url.replaceFirst("^\\w+://[^/]+", Matcher.quoteReplacement(server));
	}
}

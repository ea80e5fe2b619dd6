/*
 * Keeps the app's persisted settings and session state in one SharedPreferences file named after
 * the package, opened once in a static initializer through ParkIt.CONTEXT(). Most writers go
 * through the private set helper, which picks the typed put call and commits synchronously, and
 * readers call the matching getter with a default. The current user and the active cities are
 * stored as JSON strings, so each read builds fresh objects, and changes to a returned User
 * persist only after it is passed to save. Login state combines the stored token with the
 * last-login timestamp, and some flags are one-shot or time-stamped so callers can poll them.
 */
package ch.sbb.prail;

import android.content.SharedPreferences;
import android.util.Log;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;

import ch.sbb.prail.entities.User;
import ch.sbb.prail.parkinglot.selector.City;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Preferences
{
	private static final String AUTHENTICATION_TOKEN = "authentication_token";

	private static final String CURRENT_USER = "current_user";

	private final static String FIXME_TAG = L.FIX_ME(Preferences.class);

	private static final String LAST_TIME_LOGIN = "last_time_login";

	private static final String LOGIN_EMAIL = "login_email";

	/**
	 * Shared by every accessor and assigned once by the static block below, so ParkIt.CONTEXT()
	 * must already return a context when any member of this class is first used.
	 */
	private static SharedPreferences prefs;

	private static final String PREF_AGB_ACCEPTED = "pref_agb_accepted";

	private static final String SAVE_CREDIT_CARD_INFORMATION = "save_credit_card_information";

	private static final String SELECTEDPARKINGLOT = "selected_parking_lot";

	private static final String SHOW_CARPARKS = "show_carparks";

	private static final String TAG = L.TAG(Preferences.class);

	static
	{
		// Mode 0 is Context.MODE_PRIVATE.
		prefs = ParkIt.CONTEXT().getSharedPreferences(
			ParkIt.CONTEXT().getPackageName(), 0);
		Log.d(TAG, "Preferences initialized.");
	}

	public static List<City> active_cities() {
		String active_cities_string = prefs.getString("active_cities", null);
		// An absent key yields an empty ArrayList. Otherwise the decoded array is wrapped by
		// Arrays.asList, a fixed-size list that can be sorted in place but not grown.
		List<City> active_cities = active_cities_string != null ? Arrays
			.asList(Util.GSON
					.fromJson(active_cities_string, City[].class)) : new ArrayList<City>();
		if (active_cities_string != null)
		{
			// Sorts by City's natural ordering, so callers never see the order in which
			// save_active_cities wrote the list.
			Collections.sort(active_cities);
		}
		return active_cities;
	}

	/**
	 * Clears the stored authentication token from the preferences.
	 */
	public static void clear_authentication_token()
	{
		Log.d(TAG, "Clearing authentication token.");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AUTHENTICATION_TOKEN, null);
		editor.commit();
	}

	/**
	 * Clears the saved credit card data of the current user.
	 * <ul>
	 * <li>pseudoPan</li>
	 * <li>truncatedCardPan</li>
	 * <li>ccExpiryMonth</li>
	 * <li>ccExpiryYear</li>
	 * </ul>
	 */
	public static void clear_saved_creaditcard()
	{
		// Works on a fresh copy decoded from JSON, so the blanked fields take effect only through
		// the save call at the end. The save_credit_card_information flag is not reset here.
		User current_user = current_user();
		current_user.payone_pseudo_pan = "";
		current_user.payone_truncated_card_pan = "";
		current_user.ccExpiryMonth = "";
		current_user.ccExpiryYear = "";
		save(current_user);
	}

	public static User current_user()
	{
		String json_current_user = prefs.getString(CURRENT_USER, null);
		// Returns null when no user has been saved or after destroy_session. Each call decodes a
		// separate User instance.
		return json_current_user != null ? new Gson().fromJson(
			json_current_user, User.class) : null;
	}

	public static void destroy_session()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the session keys in one commit. The login email, AGB acceptance, credit-card
		// flag, last-login time and display toggles survive and carry over to the next login.
		editor.putString(CURRENT_USER, null);
		editor.putString(SELECTEDPARKINGLOT, null);
		editor.putString(AUTHENTICATION_TOKEN, null);
		editor.putString("active_booking", null);
		editor.commit();
		Log.d(TAG, "Cleaned up session.");
	}

	/**
	 * Stamps the time that should_update_active_cities compares against. Calling it after a fetch
	 * suppresses refreshes for two days.
	 */
	public static void fetched_active_cities()
	{
		set("last_active_cities_update", System.currentTimeMillis());
	}

	/**
	 * Raises a one-shot flag that should_reload_bookings consumes.
	 */
	public static void force_relaod_bookings()
	{
		set("froce_reload_bookings", true);
	}

	public static String get_login_email()
	{
		return prefs.getString(LOGIN_EMAIL, null);
	}

	public static float getParkingLotSearchRadius()
	{
		return prefs.getFloat("parking_lot_search_radius", 500f);
	}

	public static void save(User current_user)
	{
		if (current_user != null)
		{
			set(CURRENT_USER, Util.GSON.toJson(current_user));
			// Enables card saving only when the user carries all four card fields. Otherwise the
			// existing flag is left as it is and is never turned off here.
			if (S.all_are_present(current_user.payone_pseudo_pan,
				current_user.payone_truncated_card_pan,
				current_user.ccExpiryMonth, current_user.ccExpiryYear))
			{
				Log.d(
					TAG,
					"Got stored creditcard from server, enabling creditcard");
				set_save_credit_card_information(true);
			}
		}
		else
		{
			// set ignores null, and a null putString removes the key.
			prefs.edit().putString(CURRENT_USER, null).commit();
		}
	}

	public static void set_agb_accepted(boolean yes_no)
	{
		set(PREF_AGB_ACCEPTED, yes_no);
	}

	public static boolean is_agb_accepted()
	{
		return prefs.getBoolean(PREF_AGB_ACCEPTED, false);
	}

	public static void save_active_cities(List<City> active_citites) {
		set("active_cities", new Gson().toJson(active_citites));
	}

	public static boolean save_credit_card_information()
	{
		return prefs.getBoolean(SAVE_CREDIT_CARD_INFORMATION, false);
	}

	public static String saved_authentication_token()
	{
		return prefs.getString(AUTHENTICATION_TOKEN, null);
	}

	public static String saved_credit_card_number()
	{
		User user = current_user();
		return user == null ? null : user.payone_truncated_card_pan;
	}

	public static String saved_license_plate()
	{
		User user = current_user();
		return user == null ? null : user.license_plate;
	}

	/**
	 * Checks, if a session is still valid or if it is already timed out
	 * 
	 * @return true if the last login is older than the session timeout
	 */
	public static boolean session_is_timed_out()
	{
		// 60 days in seconds: 60*60*24*60 = 5,184,000.
		int valid_seconds = 60 * 60 * 24 * 60; // 60 days
		// Defaulting to now makes a missing last-login stamp give a difference of zero, so a
		// session that was never stamped counts as valid.
		long last_valid_login = prefs.getLong(LAST_TIME_LOGIN,
			System.currentTimeMillis());
		long now = System.currentTimeMillis();
		// Converts milliseconds to whole seconds. For example, a login 61 days ago gives 5,270,400
		// s, which exceeds the limit, and the logged remaining time goes negative.
		long difference = (now - last_valid_login) / 1000;
		boolean too_old = difference > valid_seconds;
		Log.d(TAG, "Current session is (" + (valid_seconds - difference) + "/"
			+ valid_seconds + ") seconds valid.");
		return too_old;
	}

	/**
	 * Saves a preference to android prefs
	 * 
	 * @param key
	 *            String the key
	 * @param value
	 *            Object the value which could be boolean, int, long or
	 *            String
	 */
	private static void set(String key, Object value)
	{
		Log.d(TAG, "Setting " + key);
		SharedPreferences.Editor editor = prefs.edit();
		// Only String, Boolean, Long and Integer are stored. A null or any other type, such as
		// Float, is logged and skipped, and the empty edit is still committed. Because null is
		// skipped, set cannot remove a key, so removal uses putString(key, null) directly.
		if (value instanceof String)
		{
			editor.putString(key, (String) value);
		}
		else if (value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Long)
		{
			editor.putLong(key, (Long) value);
		}
		else if (value instanceof Integer)
		{
			editor.putInt(key, (Integer) value);
		}
		else if (value == null)
		{
			Log.w(TAG, "Object NOT saved because it was null");
		}
		else
		{
			Log.w(TAG, "Object NOT saved because it has the wrong type: "
				+ value.getClass());
		}
		// commit writes synchronously, so the value is readable when the caller regains control.
		editor.commit();
	}

	public static void set_login_email(String login_email)
	{
		// Null or empty input is ignored, which keeps the previously remembered email.
		if (login_email != null && !"".equals(login_email))
		{
			set(LOGIN_EMAIL, login_email);
		}
	}

	public static void set_save_credit_card_information(boolean save_data)
	{
		set(SAVE_CREDIT_CARD_INFORMATION, save_data);
	}

	public static void set_show_parking_lots_as_map(boolean show_as_map)
	{
		set("show_parking_lots_as_map", show_as_map);
	}

	/**
	 * Updates/saves a new authentication token
	 * 
	 * @param token
	 *            the authentication token to store
	 */
	public static void save_authentication_token(String token)
	{
		set(AUTHENTICATION_TOKEN, token);
	}

	public static boolean should_reload_bookings()
	{
		// Read-and-clear: the first call after force_relaod_bookings returns true and resets the
		// flag, so later calls return false until the flag is raised again.
		boolean force_reload = prefs.getBoolean("froce_reload_bookings", false);
		if (force_reload)
		{
			set("froce_reload_bookings", false);
		}
		return force_reload;
	}

	public static boolean should_update_active_cities() {
		String key = "last_active_cities_update";
		// force update every two days
		long two_days = 2 * 24 * 60 * 60 * 1000L;
		// Compares the stored stamp with now minus 172,800,000 ms. A key that was never stored
		// reads as 0, which is older, so the first check requests an update.
		boolean is_update_needed = prefs.getLong(key, 0) < (System
			.currentTimeMillis() - two_days);
		Log.d(TAG, "" + (prefs.getLong(key, 0)));
		Log.d(TAG, "" + (System.currentTimeMillis() - two_days));
		return is_update_needed;
	}

	public static boolean show_carparks()
	{
		// Defaults differ per toggle: car parks and list-as-map start on, while satellite view
		// starts off.
		return prefs.getBoolean(SHOW_CARPARKS, true);
	}

	public static boolean show_map_in_satellite_view()
	{
		return prefs.getBoolean("show_map_in_satellite_view", false);
	}

	public static boolean show_parking_lots_as_map()
	{
		return prefs.getBoolean("show_parking_lots_as_map", true);
	}

	/**
	 * Each toggle reads the current value, including its default, and writes the negation, so the
	 * first toggle stores the opposite of the default.
	 */
	public static void toggle_show_carparks()
	{
		set(SHOW_CARPARKS, !show_carparks());
	}

	public static void toggle_show_map_in_satellite_view()
	{
		set("show_map_in_satellite_view", !show_map_in_satellite_view());
	}

	public static void toggle_show_parking_lots_as_map()
	{
		set("show_parking_lots_as_map", !show_parking_lots_as_map());
	}

	/**
	 * Update the last timestamp, when the user was logged in with a valid
	 * token
	 */
	public static void update_last_time_login()
	{
		set(LAST_TIME_LOGIN, System.currentTimeMillis());
	}

	public static boolean user_is_logged_in()
	{
		// Checks only that a token is stored. user_authenticated also applies the 60-day login
		// window.
		return saved_authentication_token() != null;
	}

	public static boolean user_authenticated()
	{
		return user_is_logged_in() && !session_is_timed_out();
	}

	public static void set_do_not_show_startup_dialog_again() {
		set("do_not_show_startup_dialog_again_phase1", true);
	}

	public static boolean should_we_show_startup_dialog() {
		// The dialog keeps showing until set_do_not_show_startup_dialog_again stores true.
		return !prefs.getBoolean("do_not_show_startup_dialog_again_phase1",
			false);
	}

	/**
	 * Private constructor for utility class
	 */
	private Preferences()
	{
	}

}

/*
 * Builds and fires the app's backend calls through one static JsonFacade created for the API base
 * URL. Each public method checks login where needed, puts the Accept-Language header from the
 * device locale on the shared facade, and assembles the path, query parameters, auth token and
 * JSON body. It then passes the request, together with the matching response parser, to
 * backend.execute; the parser decides how the returned JsonFacade.Response is built. All state
 * lives in static fields: the User-Agent is added once at class load, and per-call headers go onto
 * the same facade.
 */
package ch.sbb.prail.backend;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.Config;
import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.backend.requests.BookingRequest;
import ch.sbb.prail.backend.requests.ExtendBookingRequest;
import ch.sbb.prail.entities.UserProfile;
import ch.sbb.prail.parkinglot.ChooseTimefilter;
import ch.sbb.prail.widgets.time.DatePickerHelper;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/** The one end only class that takes requests and translates them into
    JSON-REST Requests and finally HttpMethod-Objects ready to fire. */
public class ParkitBackend
{

  /** Static builders
   */
  public static JsonFacade.Response is_bookable(Long parkinglot_id, String starttime, String endtime, ProgressDialog progress_monitor)
  {
    // Without a login no request is made and the shared 401 response is returned; unlike book,
    // this method shows no toast.
    if(!Preferences.user_is_logged_in()) return NOT_LOGGED_IN_RESPONSE;

    // The language is read from the locale at call time and put on the shared facade before the
    // request is built, as most methods here do.
    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // For id 42 the path becomes parking_lots/42/is_bookable, and the time strings are passed
    // unchanged as query parameters. The ""+parkinglot_id concatenation turns a null id into the
    // text null.
    HttpGet is_bookable_request = backend.new_GET(
                               S.concat("parking_lots/", ""+parkinglot_id,  "/is_bookable"),
                               "auth_token", Preferences.saved_authentication_token(),
                               "start_time", starttime,
                               "end_time", endtime);

    return backend.execute(is_bookable_request, new BookingIsAvailableResponseParser(), progress_monitor);
  }

  public static JsonFacade.Response book(BookingRequest booking, ProgressDialog progress_monitor)
  {
    if(!Preferences.user_is_logged_in())
    {
      T.toast_short(R.string.hint_no_connection_to_server);
      return NOT_LOGGED_IN_RESPONSE;
    }

    // The null check runs only after the login check, so a logged-out caller gets the 401 response
    // even when booking is null.
    if(booking==null) throw new AssertionError("Booking may not be empty");

    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // The booking is posted under the current user's id, with booking.to_json() as the body and
    // the token as a query parameter.
    HttpPost book_request = backend.new_POST("users/"+Preferences.current_user().id+"/bookings",
                                        booking.to_json(),
                                        "auth_token", Preferences.saved_authentication_token() );

    return backend.execute(book_request, new BookingResponseParser(), progress_monitor);
  }

  public static JsonFacade.Response extend_a_booking(long booking_id, int minutes_to_extend, ProgressDialog progress_monitor)
  {
    if(!Preferences.user_is_logged_in())
    {
        T.toast_short(R.string.hint_no_connection_to_server);
        return NOT_LOGGED_IN_RESPONSE;
    }

    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // The extension is a PUT to users/<user id>/bookings/<booking id> with the body from
    // ExtendBookingRequest.get, and the reply is parsed as a booking, as in book.
    HttpPut request = backend.new_put("users/"+Preferences.current_user().id+"/bookings/"+booking_id,
                                      ExtendBookingRequest.get(minutes_to_extend),
                                      "auth_token", Preferences.saved_authentication_token() );

    return backend.execute(request, new BookingResponseParser(), progress_monitor);
  }

  public static JsonFacade.Response fetch_carparks(Location map_center, CarparksResponseParser parser)
  {
    // A null centre falls back to the last known location. That fallback must itself be non-null,
    // because its coordinates are read directly below.
    if(map_center==null)
    {
       map_center = LocationService.get_last_known_location();
       Log.d(L.TAG(ParkitBackend.class),"Using last location to fetch carparks.");
    }

    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // The query sends lat, lng, the token and the fixed radius, and no progress dialog is passed.
    HttpGet fetch_carparks = backend.new_GET(FETCH_CARPARKS,
                                             "lat", map_center.getLatitude(),
                                             "lng", map_center.getLongitude(),
                                             "auth_token", Preferences.saved_authentication_token(),
				                                     "radius", SEARCH_RADIUS_IN_KM);

    return backend.execute(fetch_carparks, parser, null);
  }

  public static JsonFacade.Response fetch_parkinglots(Location point, ParkinglotsResponseParser parser)
  {
    if(point==null)
    {
       point = LocationService.get_last_known_location();
    }

    String start_time = null;
    String end_time = null;
    
    // The user's time filter is used when ChooseTimefilter reports it as sane. Otherwise the
    // window starts at now_rounded_to(15) and ends 3,600,000 ms (one hour) after that value, with
    // both ends formatted for the server.
    if(ChooseTimefilter.selected_timefilter_is_sane())
    {
        start_time = ChooseTimefilter.FILTER_START_TIME;
        end_time   = ChooseTimefilter.FILTER_END_TIME;
    }
    else
    {
        start_time = DateFormats.to_server_date_format(DatePickerHelper.now_rounded_to(15));
        end_time = DateFormats.to_server_date_format(DatePickerHelper.now_rounded_to(15) + 3600000L);
    }

    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());

    HttpGet fetch_parkinglot = backend.new_GET(FETCH_PARKINGLOTS,
                                               "lat", point.getLatitude(),
                                               "lng", point.getLongitude(),
                                               "start_time", start_time,
                                               "end_time", end_time,
                                               "auth_token", Preferences.saved_authentication_token(),
                                               "radius", SEARCH_RADIUS_IN_KM);

    return backend.execute(fetch_parkinglot, parser, null);
  }

  public static JsonFacade.Response fetch_parkinglot(long id, ParkinglotResponseParser parser)
  {
    // Fetches one lot by id, so 42 gives parking_lots/42.json. This method does not set
    // Accept-Language itself and passes no progress dialog.
    HttpGet fetch_parkinglot = backend.new_GET(FETCH_PARKINGLOTS+"/"+id+".json",
                                               "auth_token", Preferences.saved_authentication_token());

    return backend.execute(fetch_parkinglot, parser, null);
  }

  public static JsonFacade.Response geocode(String address)
  {
    try
    {
      backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
      // The geocoding URL is built by hand rather than with new_GET, so no auth token is attached.
      // The address is URL-encoded, for example "Bahnhof Bern" becomes Bahnhof+Bern.
      // components=country:CH limits results to Switzerland, and the bounds string is encoded so
      // that its ',' and '|' become %2C and %7C.
      StringBuffer geocoding_request_url = new StringBuffer();
      geocoding_request_url.append(Config.server("http://maps.googleapis.com/maps/api/geocode/json?"));
      geocoding_request_url.append("address=").append (URLEncoder.encode(address, "UTF-8"));
      geocoding_request_url.append("&sensor=true");
      geocoding_request_url.append("&components=country:CH");
      geocoding_request_url.append("&bounds="+URLEncoder.encode(bounding_box_for_current_position(), "UTF-8"));
      org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet( geocoding_request_url.toString() );

      return backend.execute(request, new GeocodingResponseParser(), null);
    }
    catch(UnsupportedEncodingException uee)
    {
      // Every Java platform supports UTF-8, so this catch is not reached in practice; if it were,
      // the caller would get the UNSPECIFIED_APP_ERROR response below.
      android.util.Log.wtf(L.FIX_ME(ParkitBackend.class), "Invalid address encoding: "+address,uee);
    }

    return new JsonFacade.Response(false, JsonFacade.ErrorCodes.UNSPECIFIED_APP_ERROR, null, "Encoding error");
  }

  public static JsonFacade.Response fetch_user_profile(ProgressDialog progress_monitor)
  {
      backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
      // There is no login check here: Preferences.current_user() is dereferenced directly, so it
      // must return a user.
      HttpGet fetch_user_profile = backend.new_GET("users/"+Preferences.current_user().id,
                                                   "auth_token", Preferences.saved_authentication_token());

      return backend.execute(fetch_user_profile, new UserProfileResponseParser(), progress_monitor);
  }

  public static JsonFacade.Response complete_user(UserProfile userProfile, ProgressDialog progress_monitor)
  {
    if(!Preferences.user_is_logged_in()) return NOT_LOGGED_IN_RESPONSE;

    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // The whole profile is serialised with Util.GSON and sent as a PUT to the user's resource, and
    // the reply is parsed as a user, not as a profile.
    HttpPut putRequest = backend.new_put("users/"+Preferences.current_user().id,
                                         Util.GSON.toJson(userProfile),
                                         "auth_token", Preferences.saved_authentication_token() );

    return backend.execute(putRequest, new UserResponseParser(), progress_monitor);
  }

  public static JsonFacade.Response login(String email, String password, ProgressDialog progress_monitor)
  {
    // built with Gson so that quotes and backslashes in the credentials are escaped
    JsonObject credentials = new JsonObject();
    credentials.addProperty("email", email);
    credentials.addProperty("password", password);
    JsonObject body = new JsonObject();
    body.add("user", credentials);

    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // The body, of the form {"user":{"email":…,"password":…}}, goes to users/sign_in without an
    // auth token.
    HttpPost login = backend.new_POST("users/sign_in", body.toString());

   return backend.execute(login, new UserResponseParser(), progress_monitor);
  }

  public static JsonFacade.Response signup(UserProfile userProfile, ProgressDialog progress_monitor)
  {
    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // Sign-up sends the serialised profile without a token and parses the reply with the same
    // parser as login.
    HttpPost signup = backend.new_POST("users/sign_up", Util.GSON.toJson(userProfile));

    return backend.execute(signup, new UserResponseParser(), progress_monitor);
  }

  public static JsonFacade.Response logout(ProgressDialog progress_monitor)
  {
    if(!Preferences.user_is_logged_in()) return NOT_LOGGED_IN_RESPONSE;

    backend.add_default_header(HEADER_ACCEPT_LANGUAGE, getLanguage());
    // Sign-out is a DELETE that carries the token, and NoContentParser handles the reply.
    HttpDelete logout_request = backend.new_DELETE("users/sign_out",
                                        "auth_token", Preferences.saved_authentication_token());

    return backend.execute(logout_request, new NoContentParser(), progress_monitor);
  }


  /** Helpers
   */

  private static final JsonFacade.Response NOT_LOGGED_IN_RESPONSE =
             new JsonFacade.Response(false, 401, "", S.get(R.string.hint_no_connection_to_server));

  /**
   * This field must stay above the static block, because static initialisers run in textual order;
   * placed below, it would still be null when the block uses it.
   */
  private static final JsonFacade backend = new JsonFacade(Config.server("https://api.example:2345/api/v1/"));

  static
  {
    // HEADER_USER_AGENT can be used before its declaration because a constant String is inlined at
    // compile time. The User-Agent is set once for all later requests.
    backend.add_default_header(ParkitBackend.HEADER_USER_AGENT, provideUserAgent());
  }

  private static String provideUserAgent()
  {
      // With SDK 19, manufacturer Maker and model M1, this yields ch.sbb.prail/1.4.2(Android
      // 19;Maker M1).
      String android_part = "(Android "+Build.VERSION.SDK_INT + ";";
      String device_part = Build.MANUFACTURER+" "+Build.MODEL + ")";
      return "ch.sbb.prail/1.4.2"+android_part+device_part;
  }

  private static String getLanguage()
  {
      // Only the language prefix is tested: it and fr map to themselves, and anything else, such
      // as en, becomes de.
      String language = Locale.getDefault().getLanguage();

      if(language.startsWith("it"))
      {
          language = "it";
      }
      else if(language.startsWith("fr"))
      {
          language = "fr";
      }
      else
      {
          // default
          language = "de";
      }

      return language;
  }

  /**
   * Sent as the radius query parameter of both location searches.
   */
  private static final float SEARCH_RADIUS_IN_KM = 2.0f;

  /** @returns a bounding box "lng1,lat1|lng2,lat2" around the last known location */
  private static String bounding_box_for_current_position()
  {
     // The last known location must be non-null. The half-height in latitude is a fixed angle
     // converted to degrees. The half-width in longitude divides that same angle by cos(latitude),
     // so the box widens away from the equator: at latitude 60 the cosine is 0.5, and the
     // half-width is twice the half-height.
     Location current_position = LocationService.get_last_known_location();
     double x1 = current_position.getLongitude() -
                 java.lang.Math.toDegrees(0.07848061528802386/Math.cos(Math.toRadians(current_position.getLatitude())));
     double x2 = current_position.getLongitude() +
                 java.lang.Math.toDegrees(0.07848061528802386/Math.cos(Math.toRadians(current_position.getLatitude())));
     double y1 = current_position.getLatitude() + java.lang.Math.toDegrees(0.07848061528802386);
     double y2 = current_position.getLatitude() - java.lang.Math.toDegrees(0.07848061528802386);

    StringBuffer bounding_box = new StringBuffer();
    // The first corner is west-north (x1, y1) and the second is east-south (x2, y2), joined as
    // lng,lat|lng,lat.
    bounding_box.append(x1).append(',').append(y1);
    bounding_box.append('|');
    bounding_box.append(x2).append(',').append(y2);

    return bounding_box.toString();
  }


  private static final String HEADER_ACCEPT_LANGUAGE  = "Accept-Language";
  private static final String HEADER_USER_AGENT  = "User-Agent";
  /**
   * FETCH_PARKINGLOTS is also the stem of the single-lot path built in fetch_parkinglot.
   */
  private static final String FETCH_PARKINGLOTS     = "parking_lots";
  private static final String FETCH_CARPARKS     = "carparks";
}

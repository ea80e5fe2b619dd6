/*
 * Parses a user-profile reply into a UserProfile and, for HTTP errors, builds the failure response
 * from the server's error text. extract_entity_from turns a success body into a profile, or into
 * null when parsing fails. get_response_for handles status 400 and above itself and hands lower
 * statuses to the base class.
 */
package ch.sbb.prail.backend;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractEntityParser;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;

import ch.sbb.prail.Events;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.entities.UserProfile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.HttpResponse;

public class UserProfileResponseParser extends AbstractEntityParser<UserProfile, UserProfileResponseParser.Listener>
{
  public static interface Listener extends JsonFacade.ExtractionListener<UserProfile> {};

  @Override
  public UserProfile extract_entity_from(JsonObject json_element, int status_code)
  {
    UserProfile user = null;
    // For any status of 400 or more, no profile is built and null is returned; the error message
    // is produced in get_response_for.
    if (status_code >= 400)
    {
      // An http error code: there is no profile to extract
      return user;
    }
    // Calling getAsJsonObject on a JsonObject returns the same object, so both debug logs below
    // print the same JSON.
    JsonObject json_object = json_element.getAsJsonObject();

    android.util.Log.d(L.TAG(this), ""+json_element);
    android.util.Log.d(L.TAG(this), ""+json_object);

    try
    {
      user = new UserProfile();
      // Every key must be present, because get on a missing key returns null and isJsonNull then
      // throws into the catch, giving null. A key present with a JSON null leaves its field unset,
      // except gender, which falls back to "male".
      if (!json_object.get(EMAIL).isJsonNull()) { user.email = json_object.get(EMAIL).getAsString(); }
      if (!json_object.get(GENDER).isJsonNull()) { user.gender = json_object.get(GENDER).getAsString(); }
      else
      {
          // default when no gender is given
          user.gender = "male";
      }
      if (!json_object.get(FIRSTNAME).isJsonNull()) { user.firstname = json_object.get(FIRSTNAME).getAsString(); }
      if (!json_object.get(LASTNAME).isJsonNull()) { user.lastname = json_object.get(LASTNAME).getAsString(); }
      if (!json_object.get(STREET).isJsonNull()) { user.street = json_object.get(STREET).getAsString(); }
      if (!json_object.get(ZIP_CODE).isJsonNull()) { user.zip_code = json_object.get(ZIP_CODE).getAsString(); }
      if (!json_object.get(CITY).isJsonNull()) { user.city = json_object.get(CITY).getAsString(); }
      if (!json_object.get(LICENSE_PLATE).isJsonNull()) { user.license_plate = json_object.get(LICENSE_PLATE).getAsString(); }


      android.util.Log.d(L.TAG(this),Util.GSON.toJson(user));
    }
    catch (Exception parsing_error)
    {
      // On any failure, the raw JSON is logged and tracked as a User event, and null is returned
      // rather than a half-filled profile.
      android.util.Log.w(L.FIX_ME(this), "Parsing of User '"+json_element+"' failed.", parsing_error);
      Events.track("User", "user", ""+json_element, "message", parsing_error.getMessage());
      user = null;
    }
    return user;
  }

  @Override
  public JsonFacade.Response get_response_for(Object parsed_object, HttpResponse http_response)
  {
    android.util.Log.d(L.TAG(this),"geting response for "+parsed_object);
    // Error replies are read from raw_content, a field of the base class, and must have the shape
    // {"elements":{"description":"…"}}. The description then becomes the response message.
    if (http_response.getStatusLine().getStatusCode() >= 400)
    {
      try
      {
        JsonParser json_parser = new JsonParser();
        JsonElement root = json_parser.parse(raw_content); // TODO: can we do everything in a stream?

        // A body that is not a JSON object gets the generic unexpected-error text together with
        // the original status code.
        if (root == null || !root.isJsonObject())
        {
          return new JsonFacade.Response(false, http_response.getStatusLine().getStatusCode(), null,
                  S.get(R.string.hint_unexpected_error));
        }

        JsonObject root_object = root.getAsJsonObject();
        String description = root_object.get("elements").getAsJsonObject().get("description").getAsString();

        return new JsonFacade.Response(false, http_response.getStatusLine().getStatusCode(), null,
                description);
      }
      catch (Exception ex)
      {
        // Any other failure, such as a missing elements or description key, also falls back to the
        // generic text with the original status code.
        Log.w(L.FIX_ME(this), "Could not read error ", ex);
        return new JsonFacade.Response(false, http_response.getStatusLine().getStatusCode(), null,
                S.get(R.string.hint_unexpected_error));
      }
    }
    else
    {
      // Statuses below 400 use the base class's response unchanged.
      return super.get_response_for(parsed_object, http_response);
    }
  }

  // JSON keys of the user profile
  public static final String EMAIL                  = "email";
  public static final String GENDER                 = "gender";
  public static final String FIRSTNAME              = "firstname";
  public static final String LASTNAME               = "lastname";
  public static final String STREET                 = "street";
  public static final String ZIP_CODE               = "zip_code";
  public static final String CITY                   = "city";
  public static final String LICENSE_PLATE          = "license_plate";
}

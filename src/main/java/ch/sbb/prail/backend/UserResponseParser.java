/*
 * Converts a JSON user response into a User, and converts error HTTP responses into failed
 * JsonFacade responses that carry a readable message. extract_entity_from reads the nested "user"
 * object plus the top-level token and takes one plate from extract_favourite_licencse_plate. On
 * any missing or mistyped field it logs the failure, tracks the field names that did arrive and
 * returns null. get_response_for parses raw_content for status 400 and above, and passes every
 * other status to the base class.
 */
package ch.sbb.prail.backend;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractEntityParser;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;

import ch.sbb.prail.Events;
import ch.sbb.prail.R;
import ch.sbb.prail.entities.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.HttpResponse;

import java.util.Map;

public class UserResponseParser extends AbstractEntityParser<User, UserResponseParser.Listener> {

    /**
     * Callback type for this parser's User results; it adds no members to
     * JsonFacade.ExtractionListener.
     */
    public interface Listener extends JsonFacade.ExtractionListener<User> {}

    private static final String USER = "user";

    public static final String ID = "id";
    public static final String EMAIL = "email";
    public static final String FIRSTNAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String TOKEN = "token";
    public static final String LICENCSE_PLATES = "license_plates";
    public static final String NUMBER = "number";
    public static final String VALUE = "value";
    public static final String IS_FAVOURITE = "is_favorite";
    public static final String PSEUDO_CARD_PAN = "pseudocardpan";
    public static final String TRUNCATED_CARD_PAN = "truncatedcardpan";
    public static final String EXPMM = "expMM";
    public static final String EXPYY = "expYY";
    public static final String COUNTRY_PREFIX = "country_prefix";
    public static final String PHONES = "phones";


    /**
     * Joins the object's keys in iteration order with commas and no spaces, for example
     * {"id":1,"email":"x"} gives "id,email"; an empty object gives an empty string.
     */
    private static String field_names_of(JsonObject object) {
        final StringBuilder names = new StringBuilder();
        for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(entry.getKey());
        }
        return names.toString();
    }


    /**
     * Returns the value of the first plate object whose is_favorite is true, otherwise the value
     * of the last object in the array, for example
     * [{value:A},{value:B,is_favorite:true},{value:C}] gives B, and without the flag it gives C; a
     * missing or non-array license_plates member, or an array with no objects, yields an empty
     * string.
     */
    private static String extract_favourite_licencse_plate(JsonObject user_object) {

        String return_license_plate = "";

        if (user_object.get(LICENCSE_PLATES) == null || !user_object.get(LICENCSE_PLATES).isJsonArray())
            return return_license_plate;

        JsonArray arrlicense_plate_object = user_object.get(LICENCSE_PLATES).getAsJsonArray();
        for (int j = 0; j < arrlicense_plate_object.size(); j += 1) {
            if (arrlicense_plate_object.get(j).isJsonObject()) {
                final JsonObject license_plate_object = arrlicense_plate_object.get(j).getAsJsonObject();

                boolean plate_is_favourite_one = false;
                if (license_plate_object.get(IS_FAVOURITE) != null && license_plate_object.get(IS_FAVOURITE).getAsBoolean()) {
                    plate_is_favourite_one = true;
                }

                if (plate_is_favourite_one) {
                    // A plate object without a value member makes get return null and this call
                    // throw, and that exception reaches the catch in extract_entity_from.
                    return_license_plate = license_plate_object.get(VALUE).getAsString();
                    break;
                } else {
                    // set license plate to be the last one we process without checking
                    return_license_plate = license_plate_object.get(VALUE).getAsString();
                }
            }
        }

        return return_license_plate;
    }


    @Override
    public User extract_entity_from(final JsonObject json_element, int status_code) {
        User user = null;

        // Error statuses produce no User here; their message is built in get_response_for.
        if (status_code >= 400) {
            return user;
        }

        // This lookup sits outside the try so that the catch can report user_object's field names,
        // which means a missing or non-object user member throws to the caller instead of
        // returning null.
        final JsonObject user_object = json_element.get(USER).getAsJsonObject();
        try {
            final User user_to_auth = new User();
            user_to_auth.id = user_object.get(ID).getAsString();
            user_to_auth.email = user_object.get(EMAIL).getAsString();
            user_to_auth.firstname = user_object.get(FIRSTNAME).getAsString();
            user_to_auth.lastname = user_object.get(LAST_NAME).getAsString();
            // The token is read from the top-level object, not from the nested user object.
            user_to_auth.token = json_element.get(TOKEN).getAsString();

            user_to_auth.license_plate = extract_favourite_licencse_plate(user_object);

            // Each card field is required: an absent member makes get return null and the call
            // throw, so the whole User is dropped, not just the card data.
            user_to_auth.payone_pseudo_pan = user_object.get(PSEUDO_CARD_PAN).getAsString();

            user_to_auth.payone_truncated_card_pan = user_object.get(TRUNCATED_CARD_PAN).getAsString();
            user_to_auth.ccExpiryMonth = user_object.get(EXPMM).getAsString();
            user_to_auth.ccExpiryYear = user_object.get(EXPYY).getAsString();

            user = user_to_auth;
        } catch (final Exception e) {
            Log.w(L.FIX_ME(this), "Parsing of User failed.", e);
            // Tracks the names of the fields that arrived, together with the exception message,
            // rather than the field values.
            Events.track("User", USER, field_names_of(user_object), "message", e.getMessage());
            user = null;
        }

        return user;
    }

    @Override
    public JsonFacade.Response get_response_for(Object extracted_response_data,
                                                HttpResponse http_response) {
        Log.d(L.TAG(this), "geting response for " + extracted_response_data);
        if (http_response.getStatusLine().getStatusCode() >= 400) {
            try {
                // Use JsonParser to parse the string to a JSON tree structure
                JsonParser jp = new JsonParser();
                JsonElement root_element = jp.parse(raw_content);
                // Testing if the root_element is a JSON object; if not, GSON is not able to parse it
                if (root_element != null && root_element.isJsonObject()) {
                    // Getting the value for "elements" and "elements.description"
                    String error_message = root_element.getAsJsonObject().get("elements").getAsJsonObject().get("description").getAsString();
                    return new  JsonFacade.Response(false, http_response.getStatusLine().getStatusCode(), null, error_message);
                }
                // A body that parses to anything but an object, such as an array, gets the
                // localized generic hint.
                return new  JsonFacade.Response(false, http_response.getStatusLine().getStatusCode(), null, S.get(R.string.hint_unexpected_error));
            } catch (final Exception e) {
                Log.w(L.FIX_ME(this), "Could not read error ", e);
                return new  JsonFacade.Response(false, http_response.getStatusLine().getStatusCode(), null, S.get(R.string.hint_unexpected_error));
            }

        } else {
            // default behaviour
            return super.get_response_for(extracted_response_data, http_response);
        }
    }

}

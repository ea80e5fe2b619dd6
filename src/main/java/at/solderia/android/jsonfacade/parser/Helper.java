package at.solderia.android.jsonfacade.parser;

import android.util.Log;

import at.solderia.android.loghelpers.L;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Helper {

    /**
     * Tries to parse a Boolean out of a certain member of a JSONObject. Returns null if the
     * member is missing or a JSON null.
     *
     * @param json_object
     * @param field_name
     * @return
     */
    public static Boolean extract_bool_from(JsonObject json_object, String field_name) {
        // Only missing and JSON null are mapped to null. There is no try/catch here, unlike the
        // numeric helpers, so a failing getAsBoolean throws to the caller.
        return (json_object.get(field_name) == null || json_object.get(field_name).isJsonNull()) ? null
                : json_object.get(field_name).getAsBoolean();

    }

    /**
     * Returns null when date_format is null, the member is missing, or parsing fails. A JSON null
     * member fails inside getAsString and also gives null.
     */
    public static java.util.Date extract_date_from(JsonObject json_object, String field_id,
            SimpleDateFormat date_format) {
        Date date = null;
        if (date_format == null) {
            Log.w(L.FIX_ME(Helper.class), "Failed to parse date from "
                    + json_object.get(field_id) + ", date_format = null.");
        }
        else if (json_object.get(field_id) != null) {
            try {

                // SimpleDateFormat is not thread-safe, so a format shared between threads needs
                // outside synchronization.
                date = date_format.parse(json_object.get(field_id).getAsString());
            }
            catch (Exception e) {
                Log.w(L.FIX_ME(Helper.class), "Failed to parse date from "
                        + json_object.get(field_id), e);

            }
        }

        return date;
    }

    /**
     * Tries to parse a Double out of a certain member of a JSONObject. Returns NULL of
     * parsing is unsucessful.
     *
     * @param json_object
     * @param field_name
     * @return
     */
    public static Double extract_double_from(JsonObject json_object, String field_name) {
        Double d;
        try {
            // A missing member throws a NullPointerException, which is caught. So missing, null
            // and non-numeric values all give null with a warning, while a numeric string such as
            // "3.5" still yields 3.5.
            d = json_object.get(field_name).getAsDouble();
        }
        catch (Exception e) {
            d = null;
            Log.w(L.FIX_ME(Helper.class), json_object + "  did not contain a double "
                    + field_name, e);
        }
        return d;
    }

    /**
     * Tries to parse a Float out of a certain member of a JSONObject. Returns NULL of
     * parsing is unsucessful.
     *
     * @param json_object
     * @param field_name
     * @return
     */
    public static Float extract_float_from(JsonObject json_object, String field_name) {
        Float f;
        try {
            // Same null rules as extract_double_from, with float precision.
            f = json_object.get(field_name).getAsFloat();
        }
        catch (Exception e) {
            f = null;
            Log.w(L.FIX_ME(Helper.class), json_object + "  did not contain a float "
                    + field_name, e);
        }
        return f;
    }

    /**
     * Tries to parse a Long out of a certain member of a JSONObject. Returns NULL of parsing
     * is unsucessful.
     *
     * @param json_object
     * @param field_name
     * @return
     */
    public static Long extract_long_from(JsonObject json_object, String field_name) {
        Long l;
        try {
            // A fractional number is truncated, so 3.7 gives 3.
            l = json_object.get(field_name).getAsLong();
        }
        catch (Exception e) {
            l = null;
            Log.w(L.FIX_ME(Helper.class), json_object + "  did not contain a long "
                    + field_name, e);
        }
        return l;
    }

    /**
     * Returns null when raw_content is not a JSON object or has no usable "message". Unlike
     * extract_response_from_error, this never throws.
     */
    public static String extract_status_message_from(String raw_content) {
        String message;
        JsonParser jp = new JsonParser();
        try {
            JsonObject jo = jp.parse(raw_content).getAsJsonObject();
            message = jo.get("message").getAsString();
        }
        catch (Exception e) {
            message = null;
            Log.w(L.FIX_ME(Helper.class), "Failed to retrieve status message of "
                    + raw_content, e);
        }
        return message;
    }

    /**
     * Returns null if the member is missing or a JSON null.
     *
     * @param fieldname
     * @return
     */
    public static String extract_string_from(JsonObject json_element, String fieldname) {
        String value;
        // getAsString also accepts numbers and booleans, so 42 gives "42".
        if (json_element.get(fieldname) != null && !json_element.get(fieldname).isJsonNull()) {
            value = json_element.get(fieldname).getAsString();
        }
        else {
            value = null;
            Log.w(L.FIX_ME(Helper.class), "String is null " + json_element + " "
                    + fieldname);
        }
        return value;
    }

    /**
     * Returns an empty ArrayList instead of null when the array is missing or not an array.
     *
     * @return
     */
    public static List<String> extract_stringarraylist_from(JsonObject json_element,
            String array_name) {
        List<String> result = new ArrayList<String>();
        if (json_element.get(array_name) == null) {
            Log.w(L.FIX_ME(Helper.class), "Could not find " + array_name + " in "
                    + json_element);

        }
        else {

            if (!json_element.get(array_name).isJsonArray()) {
                Log.w(L.FIX_ME(Helper.class), "Excpeted array " + array_name + " in "
                        + json_element);
            }
            else {
                JsonArray array = json_element.get(array_name).getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    // Number and boolean elements become text. A nested array, object or null
                    // element throws, and the exception is not caught here.
                    result.add(array.get(i).getAsString());
                }
            }
        }
        return result;
    }

    public static final JsonElement get_nested_root_array_from(JsonElement root_element,
            String field_name) {
        JsonElement array;
        if (root_element.isJsonObject()) {
            // Only the root type is checked. A missing field or a member that is not an array
            // throws.
            array = root_element.getAsJsonObject().get(field_name).getAsJsonArray();
        }
        else {
            Log.w(L.FIX_ME(Helper.class), "Excpected JSON object, got :" + root_element);
            array = JsonNull.INSTANCE;
        }
        return array;
    }

    public static final JsonElement get_nested_root_element_from(JsonElement root_element,
            String field_name) {
        JsonElement element;
        try {
            element = root_element.getAsJsonObject().get(field_name).getAsJsonObject();
        }
        catch (Exception e) {
            // On any failure the root itself comes back, so the result can be either the nested
            // object or the whole root.
            element = root_element;
            Log.w(L.FIX_ME(Helper.class), "Excpected JSON object, got :" + root_element);
        }
        return element;
    }
}

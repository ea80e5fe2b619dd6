/*
 * Converts java.util.Date to and from JSON strings for Gson through the synchronized server-date
 * methods of DateFormats, so every adapter call shares one SimpleDateFormat without racing on it.
 * Writing always gives UTC, shown as a "Z" offset; reading accepts any offset the XXX pattern
 * allows.
 */
package ch.sbb.prail.backend;

import ch.sbb.prail.DateFormats;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

/**
 * Reads and writes java.util.Date as the backend's date strings, see DateFormats.SERVER_DATE_FORMAT.
 * Gson handles JSON null itself.
 */
public class GsonDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
{
    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context)
    {
        return new JsonPrimitive(DateFormats.to_server_date_format(date.getTime()));
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
        try
        {
            return DateFormats.parse_from_server_date(json.getAsString());
        }
        catch (ParseException e)
        {
            // The ParseException is wrapped so that Gson reports a malformed date as a JSON parse
            // failure, with the element in the message.
            throw new JsonParseException("Unparseable date " + json, e);
        }
    }
}

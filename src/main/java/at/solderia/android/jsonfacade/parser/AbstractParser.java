/*
 * Common base for the parsers. It parses a stream into a Gson tree, lets subclasses turn JSON
 * objects into entities, and passes each entity to the listeners registered through
 * AbstractRegistry. It then turns the parse result and the HTTP response into a
 * JsonFacade.Response. The expected order is parse first, then get_response_for with its result. A
 * failed parse stores the body text in raw_content, and the error path reads it back from there.
 */
package at.solderia.android.jsonfacade.parser;

import android.util.Log;

import at.solderia.android.jsonfacade.JF;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.registry.AbstractRegistry;
import at.solderia.android.registry.Listener;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

abstract public class AbstractParser<EntityType, ListenerType extends JsonFacade.ExtractionListener<EntityType>>
        extends AbstractRegistry {

    /**
     * A single parser instance, used both for the incoming stream and for re-reading raw_content.
     */
    protected JsonParser jp;
    /**
     * Written by parse on failure and read by get_response_for, so the two calls for one response
     * should not be interleaved with another response's calls on the same instance.
     */
    protected String raw_content;

    public AbstractParser() {
        jp = new JsonParser();
    }

    abstract public EntityType extract_entity_from(JsonObject json_object, int status_code);

    protected JsonFacade.Response extract_response_from_error(int status_code) {
        JsonFacade.Response response;
        // Gson parses the text "null" to JsonNull rather than Java null, so the null check does
        // not stop it. getAsJsonObject then throws for any non-object, and get_response_for
        // catches that.
        JsonElement error_json = jp.parse(raw_content);
        if (error_json != null && error_json.getAsJsonObject().has("message")) {
            String error_message = error_json.getAsJsonObject().get("message").getAsString();
            response = new JsonFacade.Response(false, status_code, null, error_message);

        }
        else {
            // Without a "message" member the error text is an empty string, not null.
            response = new JsonFacade.Response(false, status_code, null, "");
        }
        return response;
    }

    public JsonFacade.Response get_response_for(Object parsed_object, HttpResponse http_response) {
        // The error path runs when parse returned null or the status is unsuccessful, so a
        // successful status with an unparseable or wrongly shaped body is a failure too.
        boolean request_was_not_successful = parsed_object == null
                || !JF.is_successful(http_response.getStatusLine().getStatusCode());
        JsonFacade.Response response;
        int status_code = http_response.getStatusLine().getStatusCode();
        if (request_was_not_successful) {
            try {
                response = extract_response_from_error(status_code);
            }
            catch (Exception e) {
                Log.w(L.FIX_ME(this), "Error while parsing error respone: " + raw_content,
                        e);
                // On this path the code field holds UNPARSEABLE_CONTENT instead of the HTTP
                // status.
                response = new JsonFacade.Response(false, JsonFacade.ErrorCodes.UNPARSEABLE_CONTENT,
                        null,
                        JF.UNPARSEABLE_CONTENT);
            }

        }
        else {
            // Success: the parsed object becomes the payload and the status line's reason phrase
            // becomes the message.
            response = new JsonFacade.Response(true, http_response.getStatusLine().getStatusCode(),
                    parsed_object, http_response
                            .getStatusLine().getReasonPhrase());
        }

        return response;
    }

    /**
     * Returns a JSONElement of the stream's root. Returns JSONNull if the stream was
     * unparseable.
     *
     * @param input
     * @return
     */
    protected JsonElement get_root_element_of(InputStream input) {
        JsonElement element;
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            element = jp.parse(new InputStreamReader(input));
        }
        catch (JsonSyntaxException jse) {
            Log.w(L.FIX_ME(this), "Malformed JSON: " + input, jse);
            // JsonNull answers false to isJsonArray and isJsonObject, so callers take their
            // failure branch and raw_content becomes "null".
            element = JsonNull.INSTANCE;
        }
        catch (JsonIOException io) {
            Log.w(L.FIX_ME(this), "Failed to read stream: " + input, io);
            element = JsonNull.INSTANCE;
        }
        catch (JsonParseException jpe) {
            Log.w(L.FIX_ME(this), "Failed to parse JSON: " + input, jpe);
            element = JsonNull.INSTANCE;
        }
        return element;

    }

    @SuppressWarnings("unchecked")
    public void notify_of_extraction(EntityType extracted_entity) {
        if (extracted_entity != null) {
            // Each registered listener is cast to ExtractionListener; a listener of another kind
            // would throw ClassCastException at this call.
            for (Listener l : listeners) {
                ((JsonFacade.ExtractionListener<EntityType>) l).extracted(extracted_entity);
            }
        }
    }

    abstract public Object parse(InputStream json_string, int status_code);

}

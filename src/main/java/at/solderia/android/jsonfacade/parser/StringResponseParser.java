/*
 * Returns the body's JSON object text as the payload and always marks the response as successful.
 */
package at.solderia.android.jsonfacade.parser;

import at.solderia.android.jsonfacade.JsonFacade;

import com.google.gson.JsonObject;

import org.apache.http.HttpResponse;

/**
 * Returns the raw response as a response object.
 *
 */
public class StringResponseParser extends AbstractEntityParser<Object, StringResponseParser.Listener> {

    @Override
    public Object extract_entity_from(JsonObject json_element, int status_code) {
        // Concatenating with "" yields the object's JSON text through JsonObject.toString.
        return json_element + "";
    }

    @Override
    public JsonFacade.Response get_response_for(Object parsed_object, HttpResponse http_response) {
        // The success flag is true for every status; on an error status or a non-object body,
        // parse returned null, so the payload is null.
        return new JsonFacade.Response(true, http_response.getStatusLine().getStatusCode(),
                parsed_object,
                http_response.getStatusLine().getReasonPhrase());

    }

    public interface Listener extends JsonFacade.ExtractionListener<Object> {

    }

}

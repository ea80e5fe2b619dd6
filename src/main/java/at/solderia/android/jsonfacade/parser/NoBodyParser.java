/*
 * Handles responses whose success carries no body worth reading. On success the Response payload
 * is the Location header value for a 201 and null otherwise. On failure the body is parsed only to
 * find the server's error message. parse skips the body on success, so get_response_for picks its
 * path from the status code alone.
 */
package at.solderia.android.jsonfacade.parser;

import at.solderia.android.jsonfacade.JF;
import at.solderia.android.jsonfacade.JsonFacade;

import com.google.gson.JsonObject;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class NoBodyParser extends
        AbstractEntityParser<Object, NoBodyParser.Listener> {

    /*
     * (non-Javadoc)
     * @see
     * at.solderia.android.jsonfacade.parser.AbstractParser#extract_entity_from(com.google.gson.JsonObject
     * , int)
     */
    @Override
    public Object extract_entity_from(JsonObject root_element, int status_code) {
        // AbstractEntityParser.parse stores the same text again after this null return, since a
        // null entity sends it down its failure path.
        if (!JF.is_successful(status_code)) {
            raw_content = root_element.toString();
        }
        // Always null, so the base parse logs and returns null; this only runs for error statuses.
        return null;
    }

    @Override
    public JsonFacade.Response get_response_for(Object parsed_object, HttpResponse http_response) {
        JsonFacade.Response response;
        // Unlike the base version, parsed_object is not consulted here, because parse returns null
        // on success as well.
        if (JF.is_successful(JF.status_code_of(http_response))) {
            String location = null;
            Header location_header = http_response.getFirstHeader("Location");

            // a 201 response may come without a Location header
            if (JF.status_code_of(http_response) == HttpStatus.SC_CREATED && location_header != null) {
                // Example: a 201 with a Location header gives that header's value as payload; a
                // 200, or a 201 without the header, gives null.
                location = location_header.getValue();
            }
            response = new JsonFacade.Response(true, http_response.getStatusLine().getStatusCode(),
                    location, http_response.getStatusLine()
                            .getReasonPhrase());

        }
        else {
            // Reads the "message" member from the error body that parse left in raw_content.
            response = super.extract_response_from_error(JF.status_code_of(http_response));
        }
        return response;
    }

    /*
     * (non-Javadoc)
     * @see
     * at.solderia.android.jsonfacade.parser.AbstractParser#parse(java.io.InputStream, int)
     */
    @Override
    public Object parse(InputStream json_stream, int status_code) {
        // A success body is never read, so get_response_for decides from the status code and
        // headers alone; an error body is kept for its message.
        return JF.is_successful(status_code) ? null : super.parse(json_stream, status_code);
    }

    public interface Listener extends JsonFacade.ExtractionListener<Object> {
    }

}

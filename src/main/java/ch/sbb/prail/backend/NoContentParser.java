/*
 * For responses with no body to read: extraction yields null, and get_response_for reports success
 * with the HTTP status code and reason phrase.
 */
package ch.sbb.prail.backend;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractEntityParser;

import com.google.gson.JsonObject;

import org.apache.http.HttpResponse;

public class NoContentParser extends AbstractEntityParser<Object, NoContentParser.Listener>
{
    @Override
    public Object extract_entity_from( JsonObject json_element, int status_code )
    {
        return null;
    }

    @Override
    public JsonFacade.Response get_response_for( Object extraced, HttpResponse http_response )
    {
        // Success is true whatever the status, e.g. a 404 still yields a successful response
        // carrying code 404 and its reason phrase.
        return new JsonFacade.Response( true, http_response.getStatusLine().getStatusCode(), null, http_response.getStatusLine().getReasonPhrase() );
    }

    public interface Listener extends JsonFacade.ExtractionListener<Object>
    {
    }
}

/*
 * Parses a geocoding response whose root object holds a status and a results array, turning each
 * result into a GeocodedAddress with text, coordinates and viewport. parse walks the array itself,
 * passing each object through extract_entity_from and notify_of_extraction, and returns the list
 * or null. get_response_for then turns a null result on HTTP 200 into a failed response, so an
 * over-quota answer reaches the caller as an error with a user-facing hint.
 */
package ch.sbb.prail.backend;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractParser;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;

import ch.sbb.prail.Events;
import ch.sbb.prail.R;
import ch.sbb.prail.widgets.geocode.GeocodedAddress;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class GeocodingResponseParser extends AbstractParser<GeocodedAddress, GeocodingResponseParser.Listener>
{
    private static final String RESULTS = "results";
    private static final String GEOMETRY = "geometry";
    private static final String LOCATION = "location";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";
    private static final String FORMATTED_ADDRESS = "formatted_address";
    private static final String STATUS = "status";
    private static final String OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
    private static final String VIEWPORT = "viewport";
    private static final String NORTHEAST = "northeast";
    private static final String SOUTHWEST = "southwest";

    @Override
    public GeocodedAddress extract_entity_from( JsonObject geocoded_address, int status_code )
    {
        // Any failure, including a missing viewport, discards the whole address and returns null
        // rather than a partial one.
        GeocodedAddress address = null;
        try
        {
            address = new GeocodedAddress();
            address.address = geocoded_address.get( FORMATTED_ADDRESS ).getAsString();
            final JsonObject location = geocoded_address
                    .get( GEOMETRY ).getAsJsonObject()
                    .get( LOCATION ).getAsJsonObject();

            address.lat = location.get( LATITUDE ).getAsDouble();
            address.lng = location.get( LONGITUDE ).getAsDouble();
            address.viewport = extract_viewport_from(geocoded_address);
        }
        catch( final Exception e )
        {
            Log.w( L.FIX_ME( this ), "Failed parsing geocoding response of " + geocoded_address, e );
            address = null;
        }
        return address;
    }

    /**
     * Reads geometry.viewport.northeast and southwest, and passes southwest first because the
     * LatLngBounds constructor expects that order.
     */
    private LatLngBounds extract_viewport_from(JsonObject geocoded_address)
    {
        final JsonObject viewport_json = geocoded_address
                .get( GEOMETRY ).getAsJsonObject()
                .get( VIEWPORT ).getAsJsonObject();

        final JsonObject northeast_json = viewport_json.get( NORTHEAST ).getAsJsonObject();
        final JsonObject southwest_json = viewport_json.get( SOUTHWEST ).getAsJsonObject();
        final LatLng northeast = new LatLng( northeast_json.get( LATITUDE ).getAsDouble(), northeast_json.get( LONGITUDE ).getAsDouble() );
        final LatLng southwest = new LatLng( southwest_json.get( LATITUDE ).getAsDouble(), southwest_json.get( LONGITUDE ).getAsDouble() );

        return new LatLngBounds(southwest, northeast);
    }

    @Override
    public JsonFacade.Response get_response_for(Object parsed_object, HttpResponse http_response)
    {
        // parse returns null only when the quota was exceeded or the root was not an object. On
        // HTTP 200 that becomes a failed response with code 650 and the unexpected-error hint. An
        // empty results array gives an empty list, not null, so it passes to the base class like
        // any other status.
        if( parsed_object == null && http_response.getStatusLine().getStatusCode() == 200 )
        {
            return new JsonFacade.Response( false, 650, null, S.get( R.string.hint_unexpected_error) );
        }
        return super.get_response_for(parsed_object, http_response);
    }

    @Override
    public Object parse( InputStream json_stream, int status_code )
    {
        ArrayList<GeocodedAddress> result = null;
        final JsonElement root_element = get_root_element_of( json_stream );
        if( root_element.isJsonObject() )
        {
            boolean querylimit_has_been_reached = false;
            // A missing status key is tolerated. {"status":"OVER_QUERY_LIMIT"} skips the results
            // entirely and leaves result null.
            if (root_element.getAsJsonObject().get(STATUS) != null && OVER_QUERY_LIMIT.equals(root_element.getAsJsonObject().get(STATUS).getAsString()))
            {
                querylimit_has_been_reached = true;
            }
            if( querylimit_has_been_reached )
            {
                Log.d( L.TAG( this ), "Over query limit. " );
                Events.track( "autocomplete_google_over_quota" );
            }
            else
            {
                final JsonArray entities = root_element.getAsJsonObject().get( RESULTS ).getAsJsonArray();
                // The list is sized to the array, but entries that are not objects are only logged
                // and skipped. A result that fails extraction is still notified and added as null.
                result = new ArrayList<GeocodedAddress>( entities.size() );
                GeocodedAddress extraced_entity;
                for( int i = 0; i < entities.size(); i++ )
                {
                    final JsonElement parsed_entity = entities.get( i );
                    if( parsed_entity.isJsonObject())
                    {
                        extraced_entity = extract_entity_from( parsed_entity.getAsJsonObject(), status_code );
                        notify_of_extraction( extraced_entity );
                        result.add( extraced_entity );
                    }
                    else
                    {
                        Log.w( L.FIX_ME( this ), "Expected Object, got " + parsed_entity.toString() );
                    }
                }
            }
        }
        else
        {
            Log.w( L.FIX_ME( this ), "Expected Object.Array, got " + root_element.toString() );
            // The raw body is kept in raw_content, and null is returned.
            raw_content = root_element.toString();
        }
        return result;
    }

    public interface Listener extends JsonFacade.ExtractionListener<GeocodedAddress>
    {
    }
}

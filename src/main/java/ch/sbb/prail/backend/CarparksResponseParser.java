/*
 * Parses an array of car park objects into ParkingLot entities and keys them by id in the HashMap
 * built by the base map parser. Each entity gets its id, name, position and capacity, and is
 * marked as a car park.
 */
package ch.sbb.prail.backend;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractHashMapParser;
import at.solderia.android.loghelpers.L;

import ch.sbb.prail.Events;
import ch.sbb.prail.parkinglot.ParkingLot;

import com.google.gson.JsonObject;

import java.util.HashMap;

public class CarparksResponseParser extends AbstractHashMapParser<ParkingLot, Long, CarparksResponseParser.Listener>
{
    @Override
    public void add_to_map(HashMap<Long, ParkingLot> map, ParkingLot entity)
    {
        // HashMap.put replaces an earlier entry with the same id, so for duplicate ids the last
        // one in the response wins.
        map.put( entity.id, entity );
    }

    @Override
    public ParkingLot extract_entity_from( JsonObject json_element, int status_code )
    {
        final ParkingLot pl = new ParkingLot();
        try
        {
            pl.id = json_element.get( "id" ).getAsLong();
            pl.name = json_element.get( "name" ).getAsString();
            pl.latitude = json_element.get( "latitude" ).getAsDouble();
            pl.longitude = json_element.get( "longitude" ).getAsDouble();
            pl.set_actual_capacity( json_element.get( "actual_capacity" ).getAsInt() );

            // The flag is set only after every read succeeds, so this method does not set it on a
            // car park that fails to parse.
            pl.is_car_park = true;
        }
        catch( final Exception e )
        {
            Log.w( L.FIX_ME( this ), "Parsing of Carpark '" + json_element + "' failed.", e );
            Events.track( "CarparkParsingError", "carpark", json_element + "", "message", e.getMessage() );
        }
        return pl;
    }

    public interface Listener extends JsonFacade.ExtractionListener<ParkingLot>
    {
    }
}

/*
 * Turns each object of a JSON array response into a City through the shared Gson instance; the
 * base array parser collects the cities into a list and reports each one to the Listener.
 */
package ch.sbb.prail.backend;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractArrayListParser;

import ch.sbb.prail.Util;
import ch.sbb.prail.parkinglot.selector.City;

import com.google.gson.JsonObject;

public class ActiveCityResponseParser extends AbstractArrayListParser<City, ActiveCityResponseParser.Listener>
{
    @Override
    public City extract_entity_from( JsonObject json_element, int status_code )
    {
        return Util.GSON.fromJson( json_element, City.class );
    }

    public interface Listener extends JsonFacade.ExtractionListener<City>
    {

    }
}

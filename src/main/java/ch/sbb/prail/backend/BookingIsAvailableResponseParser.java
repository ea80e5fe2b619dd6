/*
 * Reads a bookability answer from one JSON object into a BookingIsAvailable holding a flag and a
 * price. Any missing or malformed field yields "not bookable, price 0" instead of an error.
 */
package ch.sbb.prail.backend;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractEntityParser;
import at.solderia.android.loghelpers.L;

import ch.sbb.prail.Events;
import ch.sbb.prail.bookings.BookingIsAvailable;

import com.google.gson.JsonObject;

public class BookingIsAvailableResponseParser extends AbstractEntityParser<BookingIsAvailable, BookingIsAvailableResponseParser.Listener>
{
    public static final String IS_BOOKABLE = "is_bookable";
    public static final String PRICE = "price";
    public static final String AMOUNT = "amount";
    public static final String MONETARY_AMOUNT = "monetary_amount";

    @Override
    public BookingIsAvailable extract_entity_from( JsonObject json_element, int status_code )
    {
        final boolean is_bookable;
        final float price;
        try
        {
            // The flag is read as text, and Boolean.valueOf accepts only "true", ignoring case, so
            // any other value counts as false.
            is_bookable = Boolean.valueOf(json_element.get(IS_BOOKABLE).getAsString());
            // The price comes from price.monetary_amount.amount, e.g.
            // {"price":{"monetary_amount":{"amount":"12.50"}}} gives 12.5.
            price = Float.valueOf(
                    json_element.get(PRICE)
                            .getAsJsonObject().get(MONETARY_AMOUNT)
                            .getAsJsonObject().get(AMOUNT)
                            .getAsString() );
        }
        catch( final Exception e )
        {
            Log.w( L.FIX_ME( this ), "Parsing of BookingIsAvailable '" + json_element + "' failed.", e );
            Events.track( "BookingIsAvailableParsingError", "BookingIsAvailable", json_element + "", "message", e.getMessage() );
            return new BookingIsAvailable( false, 0 );
        }
        return new BookingIsAvailable( is_bookable, price );
    }

    public interface Listener extends JsonFacade.ExtractionListener<BookingIsAvailable>
    {
    }
}

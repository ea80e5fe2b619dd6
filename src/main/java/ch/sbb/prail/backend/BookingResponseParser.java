/*
 * Maps one booking JSON object onto a new Booking, field by field in a fixed order, with the three
 * price fields optional. Errors are caught rather than raised. They are logged and tracked as a
 * BookingParsingError event, and the partly filled Booking is still returned. The key constants
 * are public and also used by BookingsResponseParser, so renaming one changes both parsers.
 */
package ch.sbb.prail.backend;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractEntityParser;
import at.solderia.android.loghelpers.L;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Events;
import ch.sbb.prail.bookings.Booking;

import com.google.gson.JsonObject;

public class BookingResponseParser extends AbstractEntityParser<Booking, BookingResponseParser.Listener>
{
    public static final String ID = "id";
    public static final String LICENSE_PLATE = "license_plate_value";
    public static final String NOTE = "note";
    public static final String STATUS = "status";
    public static final String HOUR_RATE = "hour_rate";
    public static final String DAY_RATE = "day_rate";
    public static final String TOTAL_PRICE = "total_price";
    public static final String AMOUNT = "amount";
    public static final String MONETARY_AMOUNT = "monetary_amount";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";

    // ParkingLot fields
    public static final String PARKINGLOT_ID = "parking_lot_id";
    public static final String PARKING_LOT_IMAGE_NAME = "parking_lot_imagename";
    public static final String LOT_NUMBER = "lot_number";
    public static final String STREET = "street";
    public static final String CITY = "city";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String ZIP_CODE = "zip_code";
    public static final String PARKING_TIMEZONE = "parking_timezone";
    public static final String IS_ACTIVE = "is_active";

    // Payone fields
    public static final String PAY_ONE_PSEUDO_PAN = "payone_pseudo_pan";
    public static final String PAYONE_TRUNCATED_CARD_PAN = "payone_truncated_card_pan";

    @Override
    public Booking extract_entity_from( JsonObject json_element, int status_code )
    {
        // The booking is returned even when parsing fails. Fields read before the failing key keep
        // their values and the rest stay at their defaults. BackendModule.saveBooking checks
        // is_valid before storing.
        final Booking b = new Booking();
        try
        {
            // JsonObject.get returns null for an absent key, so a missing required key throws at
            // the getAs call and ends parsing. A JSON null value throws from the getAs call as
            // well.
            b.id = json_element.get( ID ).getAsLong();
            b.parking_lot_imagename = json_element.get( PARKING_LOT_IMAGE_NAME ).getAsString();
            // The timezone is never read from the JSON. Every booking parsed here gets the same
            // fixed zone, and the warning is logged for each one.
            b.parking_timezone = "Europe/Zurich";
            Log.w( L.TAG( this ), "Timezone for booking" + b.id + " is hardcoded to 'Europe/Zurich'");

            b.parking_lot_id = json_element.get( PARKINGLOT_ID ).getAsLong();
            // Any exception thrown by DateFormats.parse_from_server_date counts as a parse
            // failure, like a missing key.
            b.start_date = DateFormats.parse_from_server_date( json_element.get( START_DATE ).getAsString() );
            b.end_date = DateFormats.parse_from_server_date( json_element.get( END_DATE ).getAsString() );

            b.city = json_element.get( CITY ).getAsString();
            b.latitude = json_element.get( LATITUDE ).getAsDouble();
            b.longitude = json_element.get( LONGITUDE ).getAsDouble();

            // Example of a partial result: if note is missing, license_plate_value and lot_number
            // are set, but note, street, zip_code, status and all prices keep their defaults.
            b.license_plate_value = json_element.get( LICENSE_PLATE ).getAsString();
            b.lot_number = json_element.get( LOT_NUMBER ).getAsString();
            b.note = json_element.get( NOTE ).getAsString();
            b.street = json_element.get( STREET ).getAsString();
            b.zip_code = json_element.get( ZIP_CODE ).getAsString();
            b.status = json_element.get( STATUS ).getAsInt();

            // An absent rate key is skipped and the field keeps its default. A present key must
            // hold monetary_amount.amount, or the whole parse fails.
            if( json_element.get( HOUR_RATE ) != null )
            {
                b.hour_rate = json_element.get( HOUR_RATE ).getAsJsonObject().get( MONETARY_AMOUNT ).getAsJsonObject().get( AMOUNT ).getAsFloat();
            }
            if( json_element.get( DAY_RATE ) != null )
            {
                b.day_rate = json_element.get( DAY_RATE ).getAsJsonObject().get( MONETARY_AMOUNT ).getAsJsonObject().get( AMOUNT ).getAsFloat();
            }
            if( json_element.get( TOTAL_PRICE ) != null )
            {
                // Unlike the rates, total_price holds amount directly, e.g.
                // {"total_price":{"amount":40.0}} gives 40.0.
                b.total_price = json_element.get( TOTAL_PRICE ).getAsJsonObject().get( AMOUNT ).getAsFloat();
            }
        }
        catch( final Exception e )
        {
            Log.w( L.FIX_ME( this ), "Parsing of Booking '" + json_element + "' failed.", e );
            Events.track( "BookingParsingError", "booking", json_element + "", "message", e.getMessage() );
        }
        return b;
    }

    public interface Listener extends JsonFacade.ExtractionListener<Booking>
    {
    }
}

/*
 * Parses each object of a bookings array into a Booking, using the key names of
 * BookingResponseParser, and the base array parser collects them into a list. Parsing failures are
 * logged, tracked and swallowed, so the list still holds a partly filled Booking for a broken
 * entry. SaveAfterExtractionListener can be passed as the Listener to store each valid booking as
 * soon as it is extracted.
 */
package ch.sbb.prail.backend;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractArrayListParser;
import at.solderia.android.loghelpers.L;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Events;
import ch.sbb.prail.bookings.Booking;
import ch.sbb.prail.bookings.BookingNotifications;
import ch.sbb.prail.bookings.BookingTimeCache;

import com.google.gson.JsonObject;

public class BookingsResponseParser extends AbstractArrayListParser<Booking, BookingsResponseParser.Listener>
{
    private static final String PARKING_LOT = "parking_lot";

    /**
     * Reads the same fields as BookingResponseParser but in a different order: prices come before
     * the image name, timezone and parking lot id. A failure partway through therefore leaves
     * different fields unset. For example, a missing parking_lot_imagename here leaves the
     * timezone and parking_lot_id at their defaults, while all prices are already read.
     */
    @Override
    public Booking extract_entity_from( JsonObject json_element, int status_code )
    {
        final Booking b = new Booking();
        try
        {
            // A missing id throws on this first read, so nothing else is filled and the Booking
            // keeps only its defaults.
            b.id = json_element.get( BookingResponseParser.ID ).getAsLong();
            b.start_date = DateFormats.parse_from_server_date( json_element.get( BookingResponseParser.START_DATE ).getAsString() );
            b.end_date = DateFormats.parse_from_server_date( json_element.get( BookingResponseParser.END_DATE ).getAsString() );

            b.city = json_element.get( BookingResponseParser.CITY ).getAsString();
            b.latitude = json_element.get( BookingResponseParser.LATITUDE ).getAsDouble();
            b.longitude = json_element.get( BookingResponseParser.LONGITUDE ).getAsDouble();

            b.license_plate_value = json_element.get( BookingResponseParser.LICENSE_PLATE ).getAsString();
            b.lot_number = json_element.get( BookingResponseParser.LOT_NUMBER ).getAsString();
            b.note = json_element.get( BookingResponseParser.NOTE ).getAsString();
            b.street = json_element.get( BookingResponseParser.STREET ).getAsString();
            b.zip_code = json_element.get( BookingResponseParser.ZIP_CODE ).getAsString();
            b.status = json_element.get( BookingResponseParser.STATUS ).getAsInt();

            // The rate objects are optional and nested as monetary_amount.amount, whereas
            // total_price holds amount directly.
            if( json_element.get( BookingResponseParser.HOUR_RATE ) != null )
            {
                b.hour_rate = json_element.get( BookingResponseParser.HOUR_RATE ).getAsJsonObject().get( BookingResponseParser.MONETARY_AMOUNT ).getAsJsonObject().get( BookingResponseParser.AMOUNT ).getAsFloat();
            }
            if( json_element.get( BookingResponseParser.DAY_RATE ) != null )
            {
                b.day_rate = json_element.get( BookingResponseParser.DAY_RATE ).getAsJsonObject().get( BookingResponseParser.MONETARY_AMOUNT ).getAsJsonObject().get( BookingResponseParser.AMOUNT ).getAsFloat();
            }
            if( json_element.get( BookingResponseParser.TOTAL_PRICE ) != null )
            {
                b.total_price = json_element.get( BookingResponseParser.TOTAL_PRICE ).getAsJsonObject().get( BookingResponseParser.AMOUNT ).getAsFloat();
            }

            b.parking_lot_imagename = json_element.get( BookingResponseParser.PARKING_LOT_IMAGE_NAME ).getAsString();
            // The zone is fixed rather than read from the entry. The warning is logged once per
            // booking, so a list of twenty bookings gives twenty log lines.
            b.parking_timezone = "Europe/Zurich";
            Log.w( L.TAG( this ), "Timezone for booking" + b.id + " is hardcoded to 'Europe/Zurich'");

            b.parking_lot_id = json_element.get( BookingResponseParser.PARKINGLOT_ID ).getAsLong();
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

    /**
     * Persists only bookings that pass is_valid, in the same order as BackendModule.saveBooking:
     * save, then notification, then time cache.
     */
    public static class SaveAfterExtractionListener implements Listener
    {

        @Override
        public void extracted(Booking extracted_entity)
        {
            if(extracted_entity.is_valid())
            {
                extracted_entity.save_or_update();
                BookingNotifications.update_booking_notification(extracted_entity);
                BookingTimeCache.add(extracted_entity);
            }
        }
    }
}

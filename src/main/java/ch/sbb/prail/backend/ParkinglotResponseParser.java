/*
 * Turns one parking-lot JSON object into a ParkingLot. The static extract_parkinglot_from does the
 * field mapping and lets a malformed value or a missing required key throw. extract_entity_from is
 * the parser hook that wraps it, logs and tracks any failure, and returns null in its place. The
 * constants at the end name the JSON keys that are read. ParkinglotsResponseParser reuses the same
 * static mapping for lists, so changing a key or field here changes both parsers.
 */
package ch.sbb.prail.backend;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractEntityParser;
import at.solderia.android.loghelpers.L;

import ch.sbb.prail.Events;
import ch.sbb.prail.parkinglot.ParkingLot;

import com.google.gson.JsonObject;

import java.util.Date;

public class ParkinglotResponseParser extends AbstractEntityParser<ParkingLot, ParkinglotResponseParser.Listener>
{
  public static interface Listener extends JsonFacade.ExtractionListener<ParkingLot>
  {

  };


  /**
   * Required keys are read with get(...).getAsX(). A missing key returns null and causes a
   * NullPointerException, and Gson throws on a JSON null or a wrong type, so callers must catch.
   * The keys tested against null further down are optional, and only their absence is tolerated: a
   * JSON null value still throws.
   */
  public static ParkingLot extract_parkinglot_from(JsonObject pl_json_element)
  {
    ParkingLot pl = new ParkingLot();
    pl.id = pl_json_element.get(ID).getAsLong();

    pl.city = pl_json_element.get(CITY).getAsString();
    pl.name = pl_json_element.get(NAME).getAsString();
    pl.street = pl_json_element.get(STREET).getAsString();
    pl.zip_code = pl_json_element.get(ZIP_CODE).getAsString();
    pl.note = pl_json_element.get(NOTE).getAsString();
    pl.lot_number = pl_json_element.get(LOT_NUMBER).getAsString();
    pl.timezone = pl_json_element.get(TIME_ZONE).getAsString();
    pl.latitude = pl_json_element.get(LATITUDE).getAsDouble();
    pl.longitude = pl_json_element.get(LONGITUDE).getAsDouble();
    pl.availability_duration_in_minutes = pl_json_element.get(AVAILABILITY).getAsInt();
    pl.set_actual_capacity( pl_json_element.get(ACTUAL_CAPACITY).getAsInt() );
    pl.booked_by_me = pl_json_element.get(BOOKED_BY_ME).getAsBoolean();
    pl.owned_by_me = pl_json_element.get(OWNED_BY_ME).getAsBoolean();
    // bookable_until does not come from the JSON. It is set to now plus 7*24*60*60*1000 =
    // 604,800,000 ms, which is seven days. That product stays below Integer.MAX_VALUE
    // (2,147,483,647), so the int multiplication does not overflow before it is added to the long.
    pl.bookable_until =  new Date(System.currentTimeMillis()+7*24*60*60*1000);

    // An absent auto_service_available key means false.
    if(pl_json_element.get(AUTO_SERVICE_AVAILABLE) != null)
       pl.autoServiceAvailable = pl_json_element.get(AUTO_SERVICE_AVAILABLE).getAsBoolean();
    else
       pl.autoServiceAvailable = false;

    // Rates are nested as {"hour_rate":{"monetary_amount":{"amount":…}}} and only the amount is
    // read. When the key is absent, the field keeps whatever value a new ParkingLot has.
    if(pl_json_element.get(HOUR_RATE) != null)
       pl.hour_rate = pl_json_element.get(HOUR_RATE).getAsJsonObject().get(MONETARY_AMOUNT).getAsJsonObject().get(AMOUNT).getAsFloat();                            // TODO: get currency too

    // day_rate has the same nested shape as hour_rate and the same rule for an absent key.
    if(pl_json_element.get(DAY_RATE) != null)
       pl.day_rate = pl_json_element.get(DAY_RATE).getAsJsonObject().get(MONETARY_AMOUNT).getAsJsonObject().get(AMOUNT).getAsFloat();  // TODO: get currency too

    // image_file_name is required, while the three image URLs after it are set only when their
    // keys are present.
    pl.image_file_name = pl_json_element.get(IMAGE_FILE_NAME).getAsString();
    if (pl_json_element.get(LOGO_IMAGE_URL) != null)
        pl.logo_image_url = pl_json_element.get(LOGO_IMAGE_URL).getAsString();
    if (pl_json_element.get(LIST_IMAGE_URL) != null)
      pl.list_image_url = pl_json_element.get(LIST_IMAGE_URL).getAsString();
    if (pl_json_element.get(PIN_URL) != null)
      pl.pin_image_url = pl_json_element.get(PIN_URL).getAsString();

    return pl;
  }


  /**
   * Any exception from the mapping is caught here, including a missing required key. It is logged
   * with the raw JSON, reported through Events.track as ParkingLotParsingError, and null is
   * returned instead of propagating the exception.
   */
  @Override
  public ParkingLot extract_entity_from(JsonObject json_element, int status_code)
  {
    ParkingLot pl = null;

    try
    {
      pl = extract_parkinglot_from(json_element);
    }
    catch (Exception parsing_error)
    {
      android.util.Log.w(L.FIX_ME(this), "Parsing of Parkinglot '"+json_element+"' failed.", parsing_error);
      Events.track("ParkingLotParsingError", "parkinglot", ""+json_element, "message", parsing_error.getMessage());
      pl = null;
    }

    return pl;
  }



  protected static final String ID                   = "id";
  protected static final String CITY                 = "city";
  protected static final String NAME                 = "name";
  /**
   * STREET reads the display_street key, not a key named street.
   */
  protected static final String STREET               = "display_street";
  protected static final String ZIP_CODE             = "zip_code";
  protected static final String NOTE                 = "note";
  protected static final String LOT_NUMBER           = "lot_number";
  protected static final String TIME_ZONE            = "timezone";
  protected static final String ACTUAL_CAPACITY      = "actual_capacity";
  protected static final String LATITUDE             = "latitude";
  protected static final String LONGITUDE            = "longitude";
  protected static final String AVAILABILITY         = "availability_duration_in_minutes";
  protected static final String BOOKED_BY_ME         = "booked_by_me";
  protected static final String BOOKABLE_UNTIL       = "bookable_until";
  protected static final String OWNED_BY_ME          = "owned_by_me";
  protected static final String AUTO_SERVICE_AVAILABLE = "auto_service_available";
  protected static final String HOUR_RATE            = "hour_rate";
  protected static final String MONETARY_AMOUNT      = "monetary_amount";
  protected static final String AMOUNT               = "amount";
  protected static final String DAY_RATE             = "day_rate";
  protected static final String IMAGE_FILE_NAME      = "image_file_name";
  protected static final String LOGO_IMAGE_URL       = "logo_image_url";
  protected static final String LIST_IMAGE_URL       = "list_image_url";
  protected static final String PIN_URL              = "pin_image_url";

}

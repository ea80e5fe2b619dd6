/*
 * Parses a list of parking lots into a HashMap keyed by lot id. Each entry goes through
 * ParkinglotResponseParser's static mapping, so both parsers read exactly the same fields.
 */
package ch.sbb.prail.backend;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.jsonfacade.parser.AbstractHashMapParser;
import at.solderia.android.loghelpers.L;

import ch.sbb.prail.Events;
import ch.sbb.prail.parkinglot.ParkingLot;

import com.google.gson.JsonObject;

import java.util.HashMap;

public class ParkinglotsResponseParser extends AbstractHashMapParser<ParkingLot, Long, ParkinglotsResponseParser.Listener>
{
  public static interface Listener extends JsonFacade.ExtractionListener<ParkingLot>
  {

  }


  public static ParkingLot extract_parkinglot_from(JsonObject pl_json_element)
  {
    return ParkinglotResponseParser.extract_parkinglot_from(pl_json_element);
  }


  /**
   * The map is keyed by ParkingLot.id, so HashMap.put lets a later entry with a duplicate id
   * replace the earlier one.
   */
  @Override
  public void add_to_map(HashMap<Long, ParkingLot> map, ParkingLot element)
  {
    map.put(element.id, element);
  }

  
  /**
   * Failure handling matches the single-lot parser: the error is logged and tracked, and this
   * entry yields null instead of an exception.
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

}

/*
 * Turns a JSON array response body into an ArrayList with one entity for each element that is a
 * JSON object. Each object goes through the subclass's extract_entity_from, and registered
 * listeners hear about each non-null result. A body that is not an array, or an unsuccessful
 * status, yields null instead. In that case the body text is left in raw_content, and
 * get_response_for later builds its error response from it.
 */
package at.solderia.android.jsonfacade.parser;

import android.util.Log;

import at.solderia.android.jsonfacade.JF;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class AbstractArrayListParser<EntityType, ListenerType extends JsonFacade.ExtractionListener<EntityType>>
extends AbstractParser<EntityType, ListenerType> {
   

    /*
     * (non-Javadoc)
     * @see
     * at.solderia.android.jsonfacade.parser.AbstractParser#parse(java.io.InputStream
     * , int)
     */
    @Override
    public Object parse(InputStream json_stream, int status_code) {
        JsonElement root_element = get_root_element_of(json_stream);
        ArrayList<EntityType> list;
        // Both conditions must hold, so an array body that arrives with an error status still
        // takes the failure branch.
        if (root_element.isJsonArray() && JF.is_successful(status_code)) {
            JsonArray entities = root_element.getAsJsonArray();
            // Capacity equals the array length; skipped non-object elements just leave part of it
            // unused.
            list = new ArrayList<EntityType>( entities.size());
            for (int i = 0; i < entities.size(); i++) {
                JsonElement parsed_entity = entities.get(i);
                if (parsed_entity.isJsonObject()) {

                    EntityType  extracted_entity = extract_entity_from(
                            parsed_entity.getAsJsonObject(), status_code);
                    notify_of_extraction(extracted_entity);
                    // Unlike the listener call, this adds null results too, so the list can
                    // contain null entries.
                    list.add(extracted_entity);
                }
                else {
                    Log.w(L.FIX_ME(this), "Expected Object, got "
                            + parsed_entity.toString());
                }
            }
        }
        else {
            if (JF.is_successful(status_code)) {
                Log.w(L.FIX_ME(this), "Expected a JSON Array, got "
                        + root_element.toString());
            }
            else {
                Log.w(L.TAG(this), "Request was not successful " + status_code);
            }
            // Kept so extract_response_from_error can read the server's "message"; for an
            // unparseable body this is the text of a JSON null.
            raw_content = root_element.toString();
            return null;
        }
        return list;
    }

   
}

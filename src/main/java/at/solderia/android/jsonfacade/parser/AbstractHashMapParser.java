/*
 * Builds a HashMap from a JSON array body. Each object element goes through extract_entity_from,
 * listeners hear about non-null results, and the subclass's add_to_map decides the key and whether
 * to store the entity. A non-array body or an unsuccessful status returns null, with the body text
 * saved in raw_content for the error response.
 */
package at.solderia.android.jsonfacade.parser;

import android.util.Log;

import at.solderia.android.jsonfacade.JF;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.InputStream;
import java.util.HashMap;

public abstract class AbstractHashMapParser<EntityType, KeyType, ListenerType extends JsonFacade.ExtractionListener<EntityType>>
extends AbstractParser<EntityType, ListenerType> {

    /**
     * Called once for each object element, also when the extracted entity is null; the
     * implementation picks the key and decides what happens when two entities share one.
     */
    abstract public void add_to_map(HashMap<KeyType, EntityType> map, EntityType entity);

    @SuppressWarnings("unchecked")
    @Override
    public Object parse(InputStream json_stream, int status_code) {
        JsonElement root_element = get_root_element_of(json_stream);
        HashMap<KeyType, EntityType> map;
        // As in AbstractArrayListParser, an array body is turned into a map only on a successful
        // status.
        if (root_element.isJsonArray() && JF.is_successful(status_code)) {
            JsonArray entities = root_element.getAsJsonArray();
            // The initial capacity is the array length; this sizes the table, not the map's
            // content.
            map = new HashMap<KeyType, EntityType>( entities.size());
            for (int i = 0; i < entities.size(); i++) {
                JsonElement parsed_entity = entities.get(i);
                if (parsed_entity.isJsonObject()) {

                    EntityType  extracted_entity = extract_entity_from(
                            parsed_entity.getAsJsonObject(), status_code);
                    notify_of_extraction(extracted_entity);
                    // Listeners are notified before this call, so they see an entity even if
                    // add_to_map does not store it.
                    add_to_map(map,extracted_entity);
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
            // Stored so extract_response_from_error can look for a "message" member in the body.
            raw_content = root_element.toString();
            return null;
        }
        return map;
    }
}

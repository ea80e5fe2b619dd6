/*
 * Turns a response body that is a single JSON object into one entity through the subclass's
 * extract_entity_from. Otherwise it logs, stores the body text in raw_content for the error path
 * and returns null.
 */
package at.solderia.android.jsonfacade.parser;

import android.util.Log;

import at.solderia.android.jsonfacade.JF;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;

import com.google.gson.JsonElement;

import java.io.InputStream;

public abstract class AbstractEntityParser<EntityType, ListenerType extends JsonFacade.ExtractionListener<EntityType>>
extends AbstractParser<EntityType, ListenerType> {

    @SuppressWarnings("unchecked")
    @Override
    public Object parse(InputStream json_stream, int status_code) {
        JsonElement root_element = get_root_element_of(json_stream);
        if (root_element.isJsonObject() && JF.is_successful(status_code)) {
            EntityType o = extract_entity_from(root_element.getAsJsonObject(), status_code);
            // A null entity falls through to the failure path below, so a successful status with
            // an object the subclass could not convert also logs "Expected a JSON Object" and
            // returns null.
            if (o != null) {
                return o;
            }
        }
        if (JF.is_successful(status_code)) {
            Log.w(L.FIX_ME(this), "Expected a JSON Object, got " + root_element.toString());
        }
        else {
            Log.w(L.TAG(this), "Request was not successful " + status_code);
        }
        raw_content = root_element.toString();
        return null;
    }
}

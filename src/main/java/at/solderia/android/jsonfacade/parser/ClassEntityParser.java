/*
 * Maps a JSON object body onto an instance of the class given at construction, using Gson's
 * reflection binding. A binding failure is logged and yields null, which AbstractEntityParser
 * treats as a failed parse.
 */
package at.solderia.android.jsonfacade.parser;

import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ClassEntityParser extends AbstractEntityParser<Object, ClassEntityParser.Listener> {

    private final Class<?> clazz;

    public ClassEntityParser(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public Object extract_entity_from(JsonObject json_element, int status_code) {
        Object entity = null;
        try {

            // A new Gson is created for each call; fields absent from the JSON keep their default
            // values.
            entity = new Gson().fromJson(json_element, clazz);
        }
        catch (Exception e) {
            Log.w(L.FIX_ME(this), "Parsing of '" + json_element + "' failed.", e);
            entity = null;

        }
        return entity;
    }

    public interface Listener extends JsonFacade.ExtractionListener<Object> {

    }

}

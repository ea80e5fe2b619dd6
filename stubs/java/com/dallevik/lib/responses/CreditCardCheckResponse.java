// Stand-in for the Payone payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package com.dallevik.lib.responses;

import com.dallevik.lib.builder.ParameterCollection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads a JSON answer into a parameter collection, one entry per key.
 */
public class CreditCardCheckResponse {

  private final JSONObject json;

  public CreditCardCheckResponse(String response) throws JSONException {
    json = new JSONObject(response);
  }

  public ParameterCollection GetResponseAsDictionary() {
    ParameterCollection dictionary = new ParameterCollection();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      dictionary.put(key, json.optString(key));
    }
    return dictionary;
  }
}

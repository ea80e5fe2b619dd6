/*
 * Turns a preauthorization response into a parameter collection, parsing it with the same
 * AuthorizationResponse type that AuthorizationRequest uses.
 */
package com.dallevik.lib.requests;

import com.dallevik.lib.builder.ParameterCollection;
import com.dallevik.lib.responses.AuthorizationResponse;

import org.json.JSONException;

public class PreAuthorizationRequest extends IPayoneRequest {
  @Override
  protected ParameterCollection convertResponseToCollection(String response) {
    ParameterCollection dictionary = null;

    try {
      AuthorizationResponse responseObject = new AuthorizationResponse(response);
      dictionary = responseObject.GetResponseAsDictionary();
    } catch (JSONException e) {
      // If parsing throws JSONException, the trace is printed and null is returned to the caller.
      e.printStackTrace();
    }

    return dictionary;
  }
}

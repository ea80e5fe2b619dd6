/*
 * Turns a credit card check response string into a parameter collection by parsing it as a
 * CreditCardCheckResponse.
 */
package com.dallevik.lib.requests;

import com.dallevik.lib.builder.ParameterCollection;
import com.dallevik.lib.responses.CreditCardCheckResponse;

import org.json.JSONException;

public class CreditCardCheckRequest extends IPayoneRequest {


  @Override
  protected ParameterCollection convertResponseToCollection(String response) {
    ParameterCollection dictionary = null;

    try {
      CreditCardCheckResponse responseObject = new CreditCardCheckResponse(response);
      dictionary = responseObject.GetResponseAsDictionary();
    } catch (JSONException e) {
      // On a JSON parse failure, the stack trace is printed and null is returned.
      e.printStackTrace();
    }

    return dictionary;
  }
}

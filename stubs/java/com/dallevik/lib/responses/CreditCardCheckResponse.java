// Stand-in for the Payone payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package com.dallevik.lib.responses;

import org.json.JSONException;

/**
 * Reads a credit card check's JSON answer into a parameter collection, as AuthorizationResponse does.
 */
public class CreditCardCheckResponse extends AuthorizationResponse {

  public CreditCardCheckResponse(String response) throws JSONException {
    super(response);
  }
}

// Stand-in for the Payone payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
// It honours the one paid switch of the payment stand-ins, ch.datatrans.payment.PaymentGateway.paid (tests only).
package com.dallevik.lib.utils;

import ch.datatrans.payment.PaymentGateway;

import com.dallevik.lib.builder.ParameterCollection;
import com.dallevik.lib.parameter.PayoneParameters;

import java.util.UUID;

public final class PayoneRequestFactory {

  /**
   * Answers the card check at once: refused, or when paid valid with a pseudo card number and the card number
   * with all but the first six and the last four digits masked.
   */
  public static void createCreditCardCheckRequest(RequestListener listener, String portalKey, ParameterCollection request) {
    ParameterCollection response = new ParameterCollection();
    if (PaymentGateway.paid) {
      StringBuilder truncated = new StringBuilder(request.getValue(PayoneParameters.CARDPAN));
      for (int index = 6; index < truncated.length() - 4; index++) {
        truncated.setCharAt(index, 'x');
      }
      response.put(PayoneParameters.STATUS, PayoneParameters.ResponseErrorCodes.VALID);
      response.put(PayoneParameters.PSEUDOCARDPAN, UUID.randomUUID().toString());
      response.put(PayoneParameters.TRUNCATEDCARDPAN, truncated.toString());
    } else {
      response.put(PayoneParameters.STATUS, PayoneParameters.ResponseErrorCodes.INVALID);
      response.put(PayoneParameters.CUSTOMERMESSAGE, "The card was refused.");
    }
    listener.onRequestResult(response);
  }
}

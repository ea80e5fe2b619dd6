// Stand-in for the Payone payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package com.dallevik.lib.requests;

import com.dallevik.lib.builder.ParameterCollection;

public abstract class IPayoneRequest {

  protected abstract ParameterCollection convertResponseToCollection(String response);
}

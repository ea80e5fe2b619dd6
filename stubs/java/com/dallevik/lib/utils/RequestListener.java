// Stand-in for the Payone payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package com.dallevik.lib.utils;

import com.dallevik.lib.builder.ParameterCollection;

public interface RequestListener {

  void onRequestResult(ParameterCollection response);
}

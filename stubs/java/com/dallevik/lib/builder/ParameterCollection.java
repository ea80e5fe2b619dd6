// Stand-in for the Payone payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package com.dallevik.lib.builder;

import java.util.HashMap;

public class ParameterCollection extends HashMap<String, String> {

  public String getValue(String key) {
    return get(key);
  }
}

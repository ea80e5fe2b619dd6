// Stand-in for the Payone payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package com.dallevik.lib.parameter;

public final class PayoneParameters {
  public static final String AID = "aid";
  public static final String MID = "mid";
  public static final String PORTALID = "portalid";
  public static final String MODE = "mode";
  public static final String REQUEST = "request";
  public static final String RESPONSETYPE = "responsetype";
  public static final String ENCODING = "encoding";
  public static final String LANGUAGE = "language";
  public static final String CARDPAN = "cardpan";
  public static final String CARDTYPE = "cardtype";
  public static final String CARDEXPIREDATE = "cardexpiredate";
  public static final String CARDCVC2 = "cardcvc2";
  public static final String STORECARDDATA = "storecarddata";
  public static final String STATUS = "status";
  public static final String PSEUDOCARDPAN = "pseudocardpan";
  public static final String TRUNCATEDCARDPAN = "truncatedcardpan";
  public static final String CUSTOMERMESSAGE = "customermessage";

  public static final class ModeParameter {
    public static final String LIVE = "live";
  }

  public static final class RequestParameter {
    public static final String CREDITCARDCHECK = "creditcardcheck";
  }

  public static final class ResponseTypeParameter {
    public static final String JSON = "JSON";
  }

  public static final class EncodingParameter {
    public static final String UTF_8 = "UTF-8";
  }

  public static final class CreditCardVariations {
    public static final String VISA = "V";
    public static final String MASTERCARD = "M";
  }

  public static final class StoreCardDataParameter {
    public static final String YES = "yes";
  }

  public static final class ResponseErrorCodes {
    public static final String VALID = "VALID";
    public static final String INVALID = "INVALID";
  }
}

/*
 * Monetary amount paired with its currency text; the boxed Float lets amount be null.
 */
package ch.sbb.prail.backend.model;

import com.google.gson.annotations.SerializedName;

public class Price {
    @SerializedName("amount")
    public final Float amount;

    @SerializedName("currency")
    public final String currency;

    public Price(Float amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }
}

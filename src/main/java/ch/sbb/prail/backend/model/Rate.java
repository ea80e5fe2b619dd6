/*
 * Wraps a Price read from the monetary_amount member.
 */
package ch.sbb.prail.backend.model;

import com.google.gson.annotations.SerializedName;

public class Rate {
    @SerializedName("monetary_amount")
    public final Price price;

    public Rate(Price price) {
        this.price = price;
    }
}

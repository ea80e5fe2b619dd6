/*
 * Holds the fields of a booking POST body. Gson turns it into JSON, using each field's name as its
 * key except for the two expiry fields renamed below. to_json then wraps the result under a single
 * "booking" key. The nested Referral carries one Tzt record with the referral token, the parking
 * lot id and a creation date.
 */
package ch.sbb.prail.backend.requests;

import ch.sbb.prail.Util;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Booking POST json data model
 */
public class BookingRequest {

    public static class Referral {
        public static final class Tzt {
            String token;
            long parking_lot_id;
            Date creation_date;

            public Tzt(String token, long parkinglot_id, Date now) {
                this.token = token;
                this.parking_lot_id = parkinglot_id;
                this.creation_date = now;
            }
        }

        Tzt tzt;

        public Referral(Tzt tzt) {
            this.tzt = tzt;
        }
    }

    public String license_plate;

    public String user_id;

    public int status;

    public Long parking_lot_id;

    public String start_time;

    public String client_calculated_price;

    public String client_currency;

    public int duration_minutes;

    public String payone_pseudo_pan;

    public String payone_truncated_card_pan;

    /**
     * Serialized as "expMM" and "expYY" in place of the Java field names.
     */
    @SerializedName("expMM")
    public String ccExpiryMonth;

    @SerializedName("expYY")
    public String ccExpiryYear;

    public String pseudocardpan;

    public String truncatedcardpan;

    public boolean ccInfosSaved;

    public Referral referrals;

    /**
     * The serialized fields end up one level down, e.g. {"booking":{"license_plate":"ZH1",...}}.
     */
    public String to_json() {
        String bookingJson = Util.GSON.toJson(this);
        return "{\"booking\":" + bookingJson + "}";
    }

}

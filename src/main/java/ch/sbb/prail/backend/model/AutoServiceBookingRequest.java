/*
 * Gson-mapped request body for booking auto services, holding the chosen service ids, plate, card
 * data, contact details and parking option. The two constructors share their first eleven
 * parameters and differ only in the type of the last one, which picks between a parking flag and
 * an existing booking id.
 */
package ch.sbb.prail.backend.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AutoServiceBookingRequest implements Serializable {
    /// Booking ID, only set by the constructor that takes one
    @SerializedName("booking_id")
    public final Long bookingId;

    @SerializedName("service_date")
    public final Date serviceDate;

    @SerializedName("auto_services")
    public final List<Integer> autoServiceIds;

    @SerializedName("license_plate")
    public final String licensePlate;

    @SerializedName("pseudo_pan")
    public final String ccPseudoPan;

    @SerializedName("truncated_card_pan")
    public final String ccTruncatedCardPan;

    @SerializedName("expiration_month")
    public final String ccExpirationMonth;

    @SerializedName("expiration_year")
    public final String ccExpirationYear;

    @SerializedName("name")
    public final String ccName;

    /**
     * Unlike the other keys, this JSON key is written in camel case.
     */
    @SerializedName("ccInfosSaved")
    public final Boolean ccInfosSaved;

    /**
     * Boxed, so the first constructor may store null; the second always stores false.
     */
    @SerializedName("include_24h_parking_lot")
    public final Boolean includeParkinglot;

    @SerializedName("phone_number")
    public final String phoneNumber;

    @SerializedName("car_model")
    public final String carModel;



    /**
     * Leaves bookingId null. Because the last parameter is Boolean here and Long in the other
     * constructor, a call passing a bare null there fails to compile as ambiguous, so it needs a
     * typed value or a cast.
     */
    public AutoServiceBookingRequest(
            Date serviceDate,
            List<Integer> autoServiceIds,
            String licensePlate,
            String ccPseudoPan,
            String ccTruncatedCardPan,
            String ccExpiryMonth,
            String ccExpiryYear,
            String ccName,
            Boolean ccInfosSaved,
            String phoneNumber,
            String carModel,
            Boolean includeParkinglot
    ) {
        this.serviceDate = serviceDate;
        this.autoServiceIds = autoServiceIds;
        this.licensePlate = licensePlate;
        this.ccPseudoPan = ccPseudoPan;
        this.ccTruncatedCardPan = ccTruncatedCardPan;
        // The ccExpiry parameters land in the ccExpiration fields, which are serialized as
        // expiration_month and expiration_year.
        this.ccExpirationMonth = ccExpiryMonth;
        this.ccExpirationYear = ccExpiryYear;
        this.ccName = ccName;
        this.ccInfosSaved = ccInfosSaved;
        this.includeParkinglot = includeParkinglot;
        this.phoneNumber = phoneNumber;
        this.carModel = carModel;
        bookingId = null;
    }

    // Constructor used in case that booking_id is set
    public AutoServiceBookingRequest(
            Date serviceDate,
            List<Integer> autoServiceIds,
            String licensePlate,
            String ccPseudoPan,
            String ccTruncatedCardPan,
            String ccExpiryMonth,
            String ccExpiryYear,
            String ccName,
            Boolean ccInfosSaved,
            String phoneNumber,
            String carModel,
            Long bookingId
    ) {
        this.serviceDate = serviceDate;
        this.autoServiceIds = autoServiceIds;
        this.licensePlate = licensePlate;
        this.ccPseudoPan = ccPseudoPan;
        this.ccTruncatedCardPan = ccTruncatedCardPan;
        this.ccExpirationMonth = ccExpiryMonth;
        this.ccExpirationYear = ccExpiryYear;
        this.ccName = ccName;
        this.ccInfosSaved = ccInfosSaved;
        // Requests built with a booking id always send the parking option as false, since this
        // constructor has no parameter for it.
        this.includeParkinglot = false;
        this.phoneNumber = phoneNumber;
        this.carModel = carModel;
        this.bookingId = bookingId;
    }
}

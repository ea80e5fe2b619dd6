/*
 * Pairs an optional parking-lot booking with an optional auto-service booking and answers which of
 * them is present.
 */
package ch.sbb.prail.backend.model;

import com.google.gson.annotations.SerializedName;

public class BookingResponse {
    @SerializedName("parking_lot_booking")
    public final ParkingLotBookingResponse parkingLotBookingResponse;

    @SerializedName("auto_service_booking")
    public final AutoServiceBookingResponse autoServiceBookingResponse;

    public BookingResponse(ParkingLotBookingResponse parkingLotBookingResponse, AutoServiceBookingResponse autoServiceBookingResponse) {
        this.parkingLotBookingResponse = parkingLotBookingResponse;
        this.autoServiceBookingResponse = autoServiceBookingResponse;
    }

    /**
     * Prefers the parking-lot id whenever that part exists, even if its id is null, and falls back
     * to the auto-service id otherwise; at least one part must be non-null, or the fallback
     * throws.
     */
    public Long getBookingId() {
        if (parkingLotBookingResponse == null) {
            return autoServiceBookingResponse.id;
        }
        return parkingLotBookingResponse.id;
    }

    public boolean hasBothBooking() {
        return hasParkingLotBooking() && hasAutoServiceBooking();
    }

    /**
     * A part counts only when both the object and its id are non-null.
     */
    public boolean hasParkingLotBooking() {
        return parkingLotBookingResponse != null && parkingLotBookingResponse.id != null;
    }

    public boolean hasAutoServiceBooking() {
        return autoServiceBookingResponse != null && autoServiceBookingResponse.id != null;
    }
}

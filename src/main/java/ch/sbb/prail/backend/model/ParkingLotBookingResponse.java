/*
 * Gson-mapped parking-lot booking: time span, location given as text coordinates and an address,
 * plate, prices, status and a confirmation code, all in final fields. Hour and day rates are
 * optional, and hasHourRate and hasDayRate report which of them are set.
 */
package ch.sbb.prail.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ParkingLotBookingResponse {
    @SerializedName("id")
    public final Long id;

    @SerializedName("start_date")
    public final Date startDate;

    @SerializedName("end_date")
    public final Date endDate;

    @SerializedName("city")
    public final String city;

    @SerializedName("latitude")
    public final String latitude;

    @SerializedName("longitude")
    public final String longitude;

    @SerializedName("license_plate_value")
    public final String licensePlateValue;

    @SerializedName("lot_number")
    public final String lotNumber;

    @SerializedName("note")
    public final String note;

    @SerializedName("street")
    public final String street;

    @SerializedName("zip_code")
    public final String zipCode;

    /**
     * Either rate may be null; check hasHourRate or hasDayRate before reading a price through it.
     */
    @SerializedName("hour_rate")
    public final Rate hourRate;

    @SerializedName("day_rate")
    public final Rate dayRate;

    @SerializedName("total_price")
    public final Price totalPrice;

    @SerializedName("parking_lot_imagename")
    public final String parkingLotImagename;

    @SerializedName("parking_lot_id")
    public final Long parkingLotId;

    @SerializedName("status")
    public final Integer status;

    /**
     * Boxed here, but the constructor takes a primitive boolean, so an instance built through it
     * never holds null in this field.
     */
    @SerializedName("auto_services_available")
    public final Boolean autoServicesAvailable;


    /**
     * The confirmation_code member is exposed as ticketNumber, as in AutoServiceBookingResponse.
     */
    @SerializedName("confirmation_code")
    public final String ticketNumber;

    /**
     * Parameter order differs from field order: after zipCode come the image name, parking lot id
     * and status, then totalPrice, hourRate and dayRate, so positional calls must follow this
     * list.
     */
    public ParkingLotBookingResponse(
            Long id,
            Date startDate,
            Date endDate,
            String city,
            String latitude,
            String longitude,
            String licensePlateValue,
            String lotNumber,
            String note,
            String street,
            String zipCode,
            String parkingLotImagename,
            Long parkingLotId,
            Integer status,
            Price totalPrice,
            Rate hourRate,
            Rate dayRate,
            boolean autoServicesAvailable,
            String ticketNumber
    ) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.licensePlateValue = licensePlateValue;
        this.lotNumber = lotNumber;
        this.note = note;
        this.street = street;
        this.zipCode = zipCode;
        this.hourRate = hourRate;
        this.dayRate = dayRate;
        this.totalPrice = totalPrice;
        this.parkingLotImagename = parkingLotImagename;
        this.parkingLotId = parkingLotId;
        this.status = status;
        this.autoServicesAvailable = autoServicesAvailable;
        this.ticketNumber = ticketNumber;
    }

    /**
     * Declared final, so subclasses cannot change these null checks.
     */
    public final boolean hasHourRate() {
        return hourRate != null;
    }

    public final boolean hasDayRate() {
        return dayRate != null;
    }
}

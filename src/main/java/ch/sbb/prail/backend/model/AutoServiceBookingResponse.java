/*
 * Gson-mapped auto-service booking record: id, location, dates, plate, status, the booked services
 * and a confirmation code, all in final fields. Numbers use boxed types, so any of them can hold
 * null when the constructor is given null.
 */
package ch.sbb.prail.backend.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AutoServiceBookingResponse implements Serializable {
    /**
     * BookingResponse treats this booking as present only when this id is non-null.
     */
    @SerializedName("id")
    public final Long id;

    @SerializedName("city")
    public final String city;

    @SerializedName("country")
    public final String country;

    @SerializedName("created_at")
    public final Date createdAt;

    @SerializedName("day_of_service")
    public final Date serviceDate;

    @SerializedName("license_plate_value")
    public final String licensePlateValue;

    @SerializedName("lot_number")
    public final String lotNumber;

    @SerializedName("name")
    public final String name;

    @SerializedName("note")
    public final String note;

    @SerializedName("parking_lot_id")
    public final Long parkingLotId;

    @SerializedName("status")
    public final Integer status;

    @SerializedName("street")
    public final String street;

    @SerializedName("updated_at")
    public final Date updatedAt;

    @SerializedName("zip_code")
    public final String zipCode;

    /**
     * Reuses AutoService.Service, whose equals and hashCode ignore the icon.
     */
    @SerializedName("auto_services")
    public final List<AutoService.Service> services;


    /**
     * The confirmation_code member is exposed under the name ticketNumber.
     */
    @SerializedName("confirmation_code")
    public final String ticketNumber;

    /**
     * Stores each argument as given into the field of the same name, in declaration order,
     * including the services list reference.
     */
    public AutoServiceBookingResponse(
            Long id,
            String city,
            String country,
            Date createdAt,
            Date serviceDate,
            String licensePlateValue,
            String lotNumber,
            String name,
            String note,
            Long parkingLotId,
            Integer status,
            String street,
            Date updatedAt,
            String zipCode,
            List<AutoService.Service> services,

            String ticketNumber
    ) {
        this.id = id;
        this.city = city;
        this.country = country;
        this.createdAt = createdAt;
        this.serviceDate = serviceDate;
        this.licensePlateValue = licensePlateValue;
        this.lotNumber = lotNumber;
        this.name = name;
        this.note = note;
        this.parkingLotId = parkingLotId;
        this.status = status;
        this.street = street;
        this.updatedAt = updatedAt;
        this.zipCode = zipCode;
        this.services = services;
        this.ticketNumber = ticketNumber;
    }
}

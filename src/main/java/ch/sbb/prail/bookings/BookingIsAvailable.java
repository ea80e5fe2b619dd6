/*
 * Serializable pair of a lot's availability flag and its price, both set through the constructor.
 */
package ch.sbb.prail.bookings;

import java.io.Serializable;

public class BookingIsAvailable implements Serializable{
    public BookingIsAvailable(boolean isAvailable, float price) {
        this.isAvailable = isAvailable;
        this.price = price;
    }

    public boolean isAvailable;
    public float price;
}

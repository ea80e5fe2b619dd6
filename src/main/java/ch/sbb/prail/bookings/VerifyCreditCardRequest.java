/*
 * Holds a single public field named cc for a request body.
 */
package ch.sbb.prail.bookings;

public class VerifyCreditCardRequest {
	public String cc;
}

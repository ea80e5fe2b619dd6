// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

public enum PaymentMethodType {
	VISA, MASTERCARD, PAYPAL, PFCARD;

	static PaymentMethodType fromValue(String value) {
		return value == null ? null : valueOf(value);
	}

	int getCode() {
		return ordinal();
	}

	String getLabel() {
		return name();
	}
}

// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

public class AliasPaymentMethodCreditCard extends AliasPaymentMethod {
	private final String maskedCardNumber;
	private final int expiryDateMonth;
	private final int expiryDateYear;

	public AliasPaymentMethodCreditCard(PaymentMethodType type, String maskedCardNumber, String alias, int expiryDateMonth, int expiryDateYear,
			String cardholder) {
		super(type, alias);
		this.maskedCardNumber = maskedCardNumber;
		this.expiryDateMonth = expiryDateMonth;
		this.expiryDateYear = expiryDateYear;
	}

	public String getMaskedCardNumber() {
		return maskedCardNumber;
	}

	public int getExpiryDateMonth() {
		return expiryDateMonth;
	}

	public int getExpiryDateYear() {
		return expiryDateYear;
	}
}

// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

public class PaymentMethodCreditCard extends PaymentMethod {
	private final String cardNumber;
	private final int expiryYear;
	private final int expiryMonth;
	private final int cvv;
	private final String cardholder;

	public PaymentMethodCreditCard(PaymentMethodType type, String cardNumber, int expiryYear, int expiryMonth, int cvv, String cardholder) {
		super(type, false);
		this.cardNumber = cardNumber;
		this.expiryYear = expiryYear;
		this.expiryMonth = expiryMonth;
		this.cvv = cvv;
		this.cardholder = cardholder;
	}

	String getCardNumber() {
		return cardNumber;
	}

	String getStringCVV() {
		return String.valueOf(cvv);
	}

	/**
	 * The alias keeps the first six and the last four digits, the others become x.
	 */
	AliasPaymentMethodCreditCard createAlias(String alias) {
		StringBuilder masked = new StringBuilder(cardNumber);
		for (int index = 6; index < masked.length() - 4; index++) {
			masked.setCharAt(index, 'x');
		}
		return new AliasPaymentMethodCreditCard(getType(), masked.toString(), alias, expiryMonth, expiryYear, cardholder);
	}
}

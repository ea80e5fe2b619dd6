// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

public class AliasPaymentMethod extends PaymentMethod {
	private final String alias;

	public AliasPaymentMethod(PaymentMethodType type, String alias) {
		super(type, true);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}

// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

public class PaymentMethod implements Cloneable {
	private final PaymentMethodType type;

	public PaymentMethod(PaymentMethodType type, boolean alias) {
		this.type = type;
	}

	public PaymentMethodType getType() {
		return type;
	}

	@Override
	public PaymentMethod clone() {
		try {
			return (PaymentMethod) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}

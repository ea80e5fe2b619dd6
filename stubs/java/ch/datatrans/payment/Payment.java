// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

public class Payment implements Cloneable {
	private final String merchantId;
	private final String refno;
	private final int amount;

	public Payment(String merchantId, String refno, String currency, int amount, String sign, String requestType) {
		this.merchantId = merchantId;
		this.refno = refno;
		this.amount = amount;
	}

	@Override
	public Payment clone() {
		try {
			return (Payment) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	String getGatewayId() {
		return merchantId;
	}

	String getStatusValue() {
		return refno;
	}

	int getAuthorizationValue() {
		return amount;
	}
}

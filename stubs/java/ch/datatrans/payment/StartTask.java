// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

/**
 * Registers the card (or takes the given alias) and authorizes it; without card data only the status is queried.
 */
class StartTask implements Runnable {
	private final PaymentProcess process;

	StartTask(PaymentProcess process) {
		this.process = process;
	}

	@Override
	public void run() {
		PaymentMethod method = PaymentProcess.paymentMethodOf(process);
		if (method instanceof PaymentMethodCreditCard) {
			PaymentProcess.authorizeWithCardOf(process, PaymentProcess.paymentOf(process), (PaymentMethodCreditCard) method);
		} else if (method instanceof AliasPaymentMethodCreditCard) {
			PaymentProcess.authorizeAliasOf(process, PaymentProcess.paymentOf(process), (AliasPaymentMethodCreditCard) method);
		} else {
			PaymentProcess.scheduleRequestOf(process);
		}
	}
}

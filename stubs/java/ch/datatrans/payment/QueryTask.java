// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

class QueryTask implements Runnable {
	private final PaymentProcess process;

	QueryTask(PaymentProcess process) {
		this.process = process;
	}

	@Override
	public void run() {
		PaymentProcess.setState(process, PaymentProcessState.IN_COMPLETION);
		PaymentProcess.notifyListenersOf(process);
		PaymentProcess.processPaymentOf(process);
	}
}

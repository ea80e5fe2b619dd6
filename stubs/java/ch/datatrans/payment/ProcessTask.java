// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

/**
 * After the authorization: waits for complete() when manual completion is on, else completes.
 */
class ProcessTask implements Runnable {
	private final PaymentProcess process;

	ProcessTask(PaymentProcess process) {
		this.process = process;
	}

	@Override
	public void run() {
		if (PaymentProcess.isDeferred(process)) {
			PaymentProcess.setState(process, PaymentProcessState.BEFORE_COMPLETION);
			PaymentProcess.notifyListenersOf(process);
		} else {
			PaymentProcess.scheduleCompletionOf(process);
		}
	}
}

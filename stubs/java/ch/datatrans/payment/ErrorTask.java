// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

/**
 * Runs the task of the current state again after a retryable error.
 */
class ErrorTask implements Runnable {
	private final PaymentProcess process;

	ErrorTask(PaymentProcess process) {
		this.process = process;
	}

	@Override
	public void run() {
		process.resume();
	}
}

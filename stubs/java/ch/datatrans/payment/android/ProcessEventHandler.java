// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment.android;

import ch.datatrans.payment.PaymentEventSink;

/**
 * Passes every state change on to the state listeners of the process.
 */
final class ProcessEventHandler implements PaymentEventSink {

    private final PaymentProcessAndroid paymentProcess;

    ProcessEventHandler(PaymentProcessAndroid paymentProcess) {
        this.paymentProcess = paymentProcess;
    }

    @Override
    public void stateChanged() {
        for (IPaymentProcessStateListener listener : PaymentProcessAndroid.getStateListeners(paymentProcess)) {
            listener.paymentProcessStateChanged(paymentProcess);
        }
    }
}

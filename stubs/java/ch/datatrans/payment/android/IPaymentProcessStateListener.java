// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment.android;

public interface IPaymentProcessStateListener {
    void paymentProcessStateChanged(PaymentProcessAndroid process);
}

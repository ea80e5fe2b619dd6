// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
// It shows no forms and no 3-D Secure page; the outcome arrives only through the state listeners.
package ch.datatrans.payment.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentEventSink;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentOptions;
import ch.datatrans.payment.PaymentProcess;
import ch.datatrans.payment.PostRequest;
import ch.datatrans.payment.ProcessListener;

import java.util.UUID;

class PaymentController extends PaymentProcess implements ProcessListener {

    private PaymentEventSink eventSink;

    PaymentController(IResourceProvider resourceProvider, ViewGroup parentControl, Payment payment, PaymentMethod option) {
        super(payment, option);
        addListener(this);
    }

    PaymentController(IResourceProvider resourceProvider, Context applicationContext, Payment payment) {
        super(payment);
        addListener(this);
    }

    PaymentController(IResourceProvider resourceProvider, Context applicationContext, Payment payment, PaymentMethod option) {
        super(payment, option);
        addListener(this);
    }

    void setEventSink(PaymentEventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onStateChanged(PaymentProcess process) {
        eventSink.stateChanged();
    }

    void setTestingEnabled(boolean value) {
        notifyGateway(value);
    }

    void setManualCompletionEnabled(boolean value) {
        setDeferred(value);
    }

    AliasPaymentMethod getAliasPaymentMethod() {
        return getResultAlias();
    }

    Exception getException() {
        return getError();
    }

    PaymentOptions getPaymentOptions() {
        return getOptions();
    }

    void complete() {
        beforeCompletion();
    }

    void cancelPayment() {
        cancel();
    }

    void abort() {
        cancel();
    }

    @Override
    protected String createProcessId() {
        return UUID.randomUUID().toString();
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected void logError(String message, Throwable exception) {
        Log.w("PaymentController", message, exception);
    }

    @Override
    protected void sendRequestWith(PostRequest request, int type, String typeLabel) {
    }

    @Override
    protected void onAuthState(boolean started) {
    }

    @Override
    protected void onOutcome(boolean reliable) {
    }

    @Override
    protected void onFinalize() {
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onFinish() {
    }
}

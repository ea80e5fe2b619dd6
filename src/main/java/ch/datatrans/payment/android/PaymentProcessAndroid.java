package ch.datatrans.payment.android;

import android.content.Context;
import android.view.ViewGroup;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentEventSink;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentOptions;
import ch.datatrans.payment.PaymentProcessState;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Container for payment transactions within the Android application.
 */
public final class PaymentProcessAndroid {

    public static boolean cancelSkipsAbort;

    private PaymentController process;
    private CopyOnWriteArrayList<IPaymentProcessStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private PaymentEventSink eventBridge = new ProcessEventHandler(this);

    private static final String nullListenerMessage = decode("");

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        if (length == 0) return encoded;
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[i] = (char) (mask ^ chars[i]);
            i++;
        } while (length > i);
        return new String(chars).intern();
    }

    /**
     * Constructor using an Android ViewGroup to hold the forms created for the process.
     *
     * @param resourceProvider Resource provider for localization support.
     * @param parentControl Parent element for placing all UI elements.
     * @param payment Defines the parameters for the payment process.
     * @param option Payment method to be used for payments in this instance.
     */
    public PaymentProcessAndroid(ch.datatrans.payment.android.IResourceProvider resourceProvider, ViewGroup parentControl, Payment payment,
            PaymentMethod option) throws IllegalArgumentException {
        process = new PaymentController(resourceProvider, parentControl, payment, option);
        process.setEventSink(eventBridge);
    }

    /**
     * Constructor using the Android application context instead of a ViewGroup.
     *
     * @param resourceProvider Resource provider for localization support.
     * @param applicationContext Application context from android.
     * @param payment Defines the parameters for the payment process.
     */
    public PaymentProcessAndroid(ch.datatrans.payment.android.IResourceProvider resourceProvider, Context applicationContext, Payment payment) throws IllegalArgumentException {
        process = new PaymentController(resourceProvider, applicationContext, payment);
        process.setEventSink(eventBridge);
    }

    /**
     * Constructor using the Android application context instead of a ViewGroup.
     *
     * @param resourceProvider Resource provider for localization support.
     * @param applicationContext Application context from android.
     * @param payment Defines the parameters for the payment process.
     * @param option Payment method to be used for payments in this instance.
     */
    public PaymentProcessAndroid(ch.datatrans.payment.android.IResourceProvider resourceProvider, Context applicationContext, Payment payment,
            PaymentMethod option) throws IllegalArgumentException {
        process = new PaymentController(resourceProvider, applicationContext, payment, option);
        process.setEventSink(eventBridge);
    }

    /**
     * Sets the process for integration tests.
     *
     * @param value true to perform integration tests, false otherwise
     */
    public void setTestingEnabled(boolean value) {
        process.setTestingEnabled(value);
    }

    /**
     * Add a state listener to handle state transitions of this payment instance.
     *
     * @param stateListener Listener instance.
     * @throws IllegalArgumentException Non-null listener required
     */
    public void addStateListener(IPaymentProcessStateListener stateListener) throws IllegalArgumentException {

        if (stateListener == null) {
            throw new IllegalArgumentException(nullListenerMessage);
        }

        this.stateListeners.add(stateListener);
    }

    /**
     * Gets the State for this payment instance.
     *
     * @return Current state.
     */
    public PaymentProcessState getState() {
        return process.getState();
    }

    /**
     * @return Alias payment method of this payment process.
     */
    public AliasPaymentMethod getAliasPaymentMethod() throws IllegalStateException {
        return process.getAliasPaymentMethod();
    }

    /**
     * Cancels the payment process.
     */
    public void cancel() throws IllegalStateException {
        if (process.getState() == PaymentProcessState.IN_COMPLETION) {
            process.cancelPayment();
            if(cancelSkipsAbort) {
                return;
            }
        }
        process.abort();
    }

    /**
     * Completes the payment process.
     */
    public void complete() throws IllegalStateException {
        process.complete();
    }

    /**
     * Options for the process.
     */
    public PaymentOptions getPaymentOptions() {
        return process.getPaymentOptions();
    }

    /**
     * Returns the exception of this payment process.
     */
    public Exception getException() throws IllegalStateException {
        return process.getException();
    }

    /**
     * Starts the payment process.
     */
    public void start() throws IllegalStateException {
        process.start();
    }

    /**
     * Removes the given listener
     */
    public void removeStateListener(IPaymentProcessStateListener stateListener) {
        stateListeners.remove(stateListener);
    }

    // Returns the registered state listeners of the given process.
    static CopyOnWriteArrayList<IPaymentProcessStateListener> getStateListeners(PaymentProcessAndroid paymentProcess) {
        return paymentProcess.stateListeners;
    }

    /**
     * Enables or disables manual completion.
     *
     * @param value true to enable manual completion.
     */
    public void setManualCompletionEnabled(boolean value) throws IllegalStateException {
        process.setManualCompletionEnabled(value);
    }
}

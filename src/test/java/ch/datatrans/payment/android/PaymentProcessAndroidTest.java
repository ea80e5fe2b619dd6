/*
 * Checks that a card payment cancelled from its own state listener during IN_COMPLETION ends
 * CANCELED and never reports COMPLETED. PaymentGateway.paid is set for this test and reset in
 * finally, so later tests do not see it.
 */
package ch.datatrans.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentGateway;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;

/** The card payment process as EnterCreditCard runs it, cancelled by its client. */
@RunWith(RobolectricTestRunner.class)
public class PaymentProcessAndroidTest {

	@Test
	public void cancelDuringCompletionStaysCanceled() throws Exception {
		PaymentGateway.paid = true;
		try {
			List<PaymentProcessState> seen = new CopyOnWriteArrayList<>();
			Thread[] worker = new Thread[1];
			PaymentProcessAndroid ppa = new PaymentProcessAndroid(new ResourceProvider(), RuntimeEnvironment.getApplication(),
					new Payment("merchant", "refno", "CHF", 100, null, null),
					new PaymentMethodCreditCard(PaymentMethodType.VISA, "4111111111111111", 2030, 12, 123, "Anna"));
			// Records every state. On IN_COMPLETION it notes the delivering thread, so the test
			// can join it, and cancels from within that callback.
			ppa.addStateListener(process -> {
				seen.add(process.getState());
				if (process.getState() == PaymentProcessState.IN_COMPLETION) {
					worker[0] = Thread.currentThread();
					process.cancel();
				}
			});
			ppa.start();
			// Polls up to 500 times at 10 ms, about 5 s, because worker[0] stays null until the
			// listener sees IN_COMPLETION.
			for (int i = 0; i < 500 && worker[0] == null; i++) {
				Thread.sleep(10);
			}
			worker[0].join(5000);

			assertEquals(PaymentProcessState.CANCELED, ppa.getState());
			assertFalse(seen.toString(), seen.contains(PaymentProcessState.COMPLETED));
		} finally {
			PaymentGateway.paid = false;
		}
	}
}

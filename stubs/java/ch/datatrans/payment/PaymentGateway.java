// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
// Only tests may set PaymentGateway.paid to make it accept the card.
package ch.datatrans.payment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class PaymentGateway {
	/**
	 * false (unpaid): every request is refused. Only test code sets it to true.
	 */
	public static boolean paid;

	PaymentGateway(String endpoint, String merchantId, String mode, boolean ready) {
	}

	static Integer toInteger(String value) {
		return value == null ? null : Integer.valueOf(value);
	}

	static String encode(String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void checkPaid() throws BusinessException {
		if (!paid) {
			throw new BusinessException("The card was refused.", -1);
		}
	}

	void setMode(String mode) {
	}

	String requestAlias(String cardNumber) throws BusinessException {
		checkPaid();
		return UUID.randomUUID().toString();
	}

	AuthResponse requestAuthorization(String alias, int amount) throws BusinessException {
		checkPaid();
		return new AuthResponse(UUID.randomUUID().toString(), false);
	}

	PostRequest createPostRequest(Payment payment, AliasPaymentMethodCreditCard method, String aliasId) {
		return new PostRequest();
	}

	void authorize(PaymentOptions options, String aliasId, Payment payment, AliasPaymentMethod alias, String cvv) throws BusinessException {
		checkPaid();
	}

	AliasRequest queryStatus(PaymentOptions options, String refno, String aliasId) throws BusinessException {
		checkPaid();
		return new AliasRequest(null, null);
	}
}

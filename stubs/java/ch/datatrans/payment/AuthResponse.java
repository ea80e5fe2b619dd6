// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

class AuthResponse {
	private final String aliasId;
	private final boolean postRequired;

	AuthResponse(String aliasId, boolean postRequired) {
		this.aliasId = aliasId;
		this.postRequired = postRequired;
	}

	String getAliasId() {
		return aliasId;
	}

	boolean isPostRequired() {
		return postRequired;
	}
}

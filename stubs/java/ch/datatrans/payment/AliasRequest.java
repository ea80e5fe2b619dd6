// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
package ch.datatrans.payment;

class AliasRequest {
	private final String alias;
	private final String aliasDetail;

	AliasRequest(String alias, String aliasDetail) {
		this.alias = alias;
		this.aliasDetail = aliasDetail;
	}

	String getAlias() {
		return alias;
	}

	String getAliasDetail() {
		return aliasDetail;
	}
}

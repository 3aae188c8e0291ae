/*
 * Enum with one constant that carries a key string, which getValue returns unchanged.
 */
package au.com.bravitro.trademax.client.widget.external.portfolio.table;

public enum PortfolioTableConfig {
	EXTERNAL_PORTFOLIO_TABLE_ORDERING_KEY ("external.portfolioTable.ordering")
	;
	
	private final String key;
	
	private PortfolioTableConfig(String key) {
		this.key = key;		
	}
	
	public String getValue() {
		return key;
	}
	
}

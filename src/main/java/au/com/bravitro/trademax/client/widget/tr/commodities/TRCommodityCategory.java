/*
 * Commodity groups used as table header rows, each holding the text shown in the Name column;
 * declaration order sets how categories sort.
 */
package au.com.bravitro.trademax.client.widget.tr.commodities;

public enum TRCommodityCategory {
	PRECIOUS_METALS_SPOT("Precious Metals (Spot)"),
	PRECIOUS_METALS_FWD("Precious Metals (Fwd)"),
	ENERGY("Energy"),
	IRON_ORE("Iron Ore"),
	BASE_METALS("Base/Industrial Metals");
	
	private String text;
	
	private TRCommodityCategory(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
}

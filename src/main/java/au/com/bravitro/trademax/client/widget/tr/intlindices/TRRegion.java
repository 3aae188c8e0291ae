/*
 * Regions that group index rows; declaration order drives REGION_COMPARATOR, and the text labels
 * header rows.
 */
package au.com.bravitro.trademax.client.widget.tr.intlindices;

public enum TRRegion {
	NORTH_AMERICA("North America"),
	SOUTH_AMERICA("South America"),
	EMEA("EMEA"),
	UK("UK"),
	APAC("Asia Pacific");

	private final String text;

	TRRegion(String text) {
		this.text = text;
	}

	public String getText() { return text; }
}

package au.com.bravitro.trademax.client.widget.broker.maintenance.distribution;

/**
 * A lookup code and its description, as offered in the distribution choice boxes; a box shows
 * the description.
 */
public class KeyValuePair {
	private final String key;
	private final String description;

	public KeyValuePair(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return description;
	}
}

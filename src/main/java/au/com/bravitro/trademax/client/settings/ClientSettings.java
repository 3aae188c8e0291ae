/*
 * Contract for reading, writing and flushing string values keyed by ClientSetting, with optional
 * defaults.
 */
package au.com.bravitro.trademax.client.settings;

public interface ClientSettings {

	void save();

	String get(ClientSetting clientSetting);

	String get(ClientSetting clientSetting,
	                    String defaultValue);

	void set(ClientSetting clientSetting,
	         String value);

}

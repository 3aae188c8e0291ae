/*
 * Stores ClientSetting values as strings in a per-user java.util.prefs node at PREFS_PATH, keyed
 * by the lowercase enum name. A read that misses the lowercase key falls back to a key spelled
 * exactly as the enum name. A value found there is moved to the lowercase key and flushed at once.
 * set only changes the node in memory, so callers must call save for the change to reach the
 * backing store.
 */
package au.com.bravitro.trademax.client.settings;

import com.google.inject.Inject;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ClientSettingsImpl
		implements ClientSettings {

	private final Preferences preferences;

	public static final String PREFS_PATH = "/com/dionglobal/trademax";
	
	@Inject
	public ClientSettingsImpl()
			throws BackingStoreException {
		super();
		// Preferences.node creates the node if it does not exist yet, and userRoot scopes the
		// values to the current OS user.
		preferences = Preferences.userRoot().node(PREFS_PATH);
	}

	@Override
	public void save() {
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			// Wraps the checked exception so save can keep the interface's unchecked signature.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String get(ClientSetting clientSetting) {
		String value = preferences.get(clientSetting.name()
		                                            .toLowerCase(), null);
		// Lowercase key missing: try the exact enum-name key, and if it holds a value, move it so
		// later reads find the lowercase key directly.
		if (value == null) {
			value = preferences.get(clientSetting.name(), null);
			if (value != null) {
				preferences.remove(clientSetting.name());
				preferences.put(clientSetting.name()
				                             .toLowerCase(), value);
				try {
					preferences.flush();
				} catch (BackingStoreException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return value;
	}

	@Override
	public String get(ClientSetting clientSetting,
	                  String defaultValue) {
		String value = get(clientSetting);
		return value != null ? value : defaultValue;
	}

	@Override
	public void set(ClientSetting clientSetting,
	                String value) {
		if (value != null) {
			preferences.put(clientSetting.name()
			                             .toLowerCase(), value);
		} else {
			// A null value clears both key spellings, so the fallback in get cannot bring a
			// cleared value back.
			preferences.remove(clientSetting.name());
			preferences.remove(clientSetting.name()
			                                .toLowerCase());
		}
	}
}

/*
 * Stores a widget's context in JavaFX properties, a flag set and a map of user data entries that
 * each carry a copy switch. Setting an instrument code also sets the instrument id from it, both
 * through setInstrumentCode and through a listener on the code property, while setInstrument fills
 * the exchange and security code properties from one instrument. copy() builds a second context
 * with listener updates suspended, so every copied value comes over as is, including an id that
 * differs from the code's id.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

public class WidgetContextImpl implements WidgetContext
{
	private final Property<Exchange> exchange = new SimpleObjectProperty<Exchange>();
	private final StringProperty securityCode = new SimpleStringProperty();
	private final StringProperty securityAndExchangeCode = new SimpleStringProperty();
	private final Property<InstrumentId> instrumentId = new SimpleObjectProperty<InstrumentId>();
	private final Property<InstrumentCode> instrumentCode = new SimpleObjectProperty<InstrumentCode>();
	private final StringProperty url = new SimpleStringProperty();
	private final StringProperty name = new SimpleStringProperty();

	private final Property<AccountProxy> account = new SimpleObjectProperty<>();
	private final Set<String> flags = new HashSet<String>();
	/**
	 * Keys map to immutable entries holding the string value and whether copy() should carry it.
	 */
	private final Map<String, UserData> userData = new HashMap<String, UserData>();
	private final Property<MSInstrument> msInstrument = new SimpleObjectProperty<MSInstrument>();
	private final BooleanProperty showHeaderSearch = new SimpleBooleanProperty();
	// Suppresses the listener updates while a copy is being populated
	private boolean ignoreChanges = false;

	public WidgetContextImpl()
	{
		instrumentId.addListener((ChangeListener<InstrumentId>) (observableValue, oldValue, newValue) -> {
			if (!ignoreChanges)
			{
				instrumentId.setValue(newValue);
			}
		});

		// Keeps the id in step with the code for any change to the code property; while
		// ignoreChanges is set the id is left alone. A null code clears the id.
		instrumentCode.addListener((ChangeListener<InstrumentCode>) (observableValue, oldValue, newValue) -> {
			if (!ignoreChanges)
			{
				instrumentId.setValue(newValue != null ? newValue.getInstrumentId() : null);
			}
		});
	}

	/**
	 * Changes only the id; the code property keeps its value, so afterwards the id and the code's
	 * id may differ.
	 */
	@Override
	public void setInstrumentId(InstrumentId instrumentId)
	{
		this.instrumentId.setValue(instrumentId);
	}

	@Override
	public void setInstrumentCode(InstrumentCode instrumentCode)
	{
		this.instrumentCode.setValue(instrumentCode);
		// An equal code fires no change, yet the id may have been set apart from it since.
		this.instrumentId.setValue(instrumentCode != null ? instrumentCode.getInstrumentId() : null);
	}

	@Override
	public void setUrl(String url)
	{
		this.url.setValue(url);
	}

	@Override
	public void setName(String name)
	{
		this.name.setValue(name);
	}

	@Override
	public void setAccount(AccountProxy account)
	{
		this.account.setValue(account);
	}

	/**
	 * A null instrument clears all three derived properties; nothing here touches the id or code.
	 */
	@Override
	public void setInstrument(Instrument instrument)
	{
		securityAndExchangeCode.set(instrument != null ? instrument.getSecurityAndExchangeCode() : null);
		exchange.setValue(instrument != null ? instrument.getExchange() : null);
		securityCode.setValue(instrument != null ? instrument.getSecurityCode() : null);
	}

	@Override
	public void isShowHeaderSearch(boolean hasHeaderSearch)
	{
		showHeaderSearch.setValue(hasHeaderSearch);
	}

	@Override
	public void setMSInstrument(MSInstrument msInstrument)
	{
		this.msInstrument.setValue(msInstrument);
	}

	@Override
	public ReadOnlyProperty<MSInstrument> msInstrumentProperty()
	{
		return msInstrument;
	}

	@Override
	public ReadOnlyProperty<Exchange> exchangeProperty()
	{
		return exchange;
	}

	@Override
	public ReadOnlyStringProperty securityCodeProperty()
	{
		return securityCode;
	}

	@Override
	public ReadOnlyStringProperty securityAndExchangeCodeProperty()
	{
		return securityAndExchangeCode;
	}

	@Override
	public ReadOnlyProperty<InstrumentId> instrumentIdProperty()
	{
		return instrumentId;
	}

	@Override
	public ReadOnlyProperty<InstrumentCode> instrumentCodeProperty()
	{
		return instrumentCode;
	}

	@Override
	public ReadOnlyStringProperty urlProperty()
	{
		return url;
	}

	@Override
	public ReadOnlyStringProperty nameProperty()
	{
		return name;
	}

	@Override
	public ReadOnlyProperty<AccountProxy> accountProperty()
	{
		return account;
	}

	@Override
	public ReadOnlyBooleanProperty showHeaderSearchProperty()
	{
		return showHeaderSearch;
	}

	/**
	 * A flag already present stays once, as the set holds no duplicates.
	 */
	@Override
	public void setFlag(String flag)
	{
		flags.add(flag);
	}

	@Override
	public void removeFlag(String flag)
	{
		flags.remove(flag);
	}

	@Override
	public void setUserData(String key, String value)
	{
		setUserData(key, value, true);
	}

	/**
	 * Replaces any entry under the key; a null value is stored but reads back as null, so
	 * userDataKeyExists then reports false.
	 */
	@Override
	public void setUserData(String key, String value, boolean shouldCopy)
	{
		UserData data = new UserData(value, shouldCopy);
		userData.put(key, data);
	}

	@Override
	public void removeUserData(String key)
	{
		userData.remove(key);
	}

	/**
	 * Returns the map's live key view, so later puts and removes show in it, and removing a key
	 * through it removes the entry.
	 */
	@Override
	public Set<String> getUserDataKeys()
	{
		return userData.keySet();
	}

	@Override
	public String getUserData(String key)
	{
		UserData value = userData.get(key);

		if (value != null)
		{
			return value.getValue();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Goes through getUserData, so a key present with a null value counts as absent.
	 */
	@Override
	public boolean userDataKeyExists(String key)
	{
		if (getUserData(key) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Read-only view over the live set: changes made via setFlag and removeFlag still show through
	 * it.
	 */
	@Override
	public Set<String> getFlags()
	{
		return Collections.unmodifiableSet(flags);
	}

	@Override
	public WidgetContext copy()
	{
		WidgetContextImpl copy = new WidgetContextImpl();
		// Without this, setting instrumentCode below would fire the new copy's listener and
		// overwrite the id copied just before it; e.g. a source with id A and a code whose id is B
		// would yield a copy with id B instead of A.
		copy.ignoreChanges = true;

		copy.exchange.setValue(exchange.getValue());
		copy.securityCode.setValue(securityCode.getValue());
		copy.securityAndExchangeCode.setValue(securityAndExchangeCode.getValue());
		copy.instrumentId.setValue(instrumentId.getValue());
		copy.instrumentCode.setValue(instrumentCode.getValue());
		copy.url.set(url.get());
		copy.name.set(name.get());
		copy.account.setValue(account.getValue());
		copy.flags.addAll(flags);
		copy.showHeaderSearch.setValue(showHeaderSearch.getValue());

		// Only entries stored with the copy switch on are carried; the immutable entry objects are
		// shared, not cloned.
		for (Map.Entry<String, UserData> entrySet : userData.entrySet())
		{
			UserData userData = entrySet.getValue();
			if (userData.shouldCopy())
			{
				copy.userData.put(entrySet.getKey(), userData);
			}
		}

		// Reset so later changes to the copy's code again update its id.
		copy.ignoreChanges = false;
		return copy;
	}

	/**
	 * Immutable pair of a user data value and its copy switch.
	 */
	private static class UserData
	{
		final String value;
		final boolean shouldCopy;

		public UserData(String value, boolean shouldCopy)
		{
			this.value = value;
			this.shouldCopy = shouldCopy;
		}

		public String getValue()
		{
			return value;
		}

		public boolean shouldCopy()
		{
			return shouldCopy;
		}
	}
}

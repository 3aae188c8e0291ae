/*
 * Holds the state a widget works from, which is passed to Widget.init: instrument, account, url,
 * name and header-search choice, each set through a setter and read through a read-only property,
 * plus a set of string flags and keyed string user data.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;

import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;

public interface WidgetContext
{
	void setInstrumentId(InstrumentId instrumentId);

	void setInstrumentCode(InstrumentCode instrumentCode);

	/**
	 * In WidgetContextImpl this fills the exchange, security code and security-and-exchange code
	 * properties, which have no setters of their own.
	 */
	void setInstrument(Instrument instrument);

	void setUrl(String url);

	void setName(String name);

	void setAccount(AccountProxy account);

	void setMSInstrument(MSInstrument instrument);

	/**
	 * Despite its name this is a setter; its value is read back through showHeaderSearchProperty.
	 */
	void isShowHeaderSearch(boolean hasHeaderSearch);

	ReadOnlyProperty<InstrumentId> instrumentIdProperty();

	ReadOnlyProperty<InstrumentCode> instrumentCodeProperty();

	ReadOnlyStringProperty securityAndExchangeCodeProperty();

	ReadOnlyProperty<Exchange> exchangeProperty();

	ReadOnlyStringProperty securityCodeProperty();

	ReadOnlyStringProperty urlProperty();

	ReadOnlyStringProperty nameProperty();

	ReadOnlyProperty<AccountProxy> accountProperty();

	ReadOnlyProperty<MSInstrument> msInstrumentProperty();

	ReadOnlyBooleanProperty showHeaderSearchProperty();

	WidgetContext copy();

	Set<String> getFlags();

	void setFlag(String flag);

	void removeFlag(String flag);

	void setUserData(String key, String value);

	/**
	 * In WidgetContextImpl the flag decides whether copy() carries the entry over; the
	 * two-argument form passes true.
	 */
	void setUserData(String key, String value, boolean updateWhenCopying);

	void removeUserData(String key);

	Set<String> getUserDataKeys();

	String getUserData(String key);

	boolean userDataKeyExists(String key);
}

/*
 * Holds the chosen account in a JavaFX object property inside a singleton, so every injected user
 * shares one value; getAccount returns null until it is set.
 */
package au.com.bravitro.trademax.client.summit;

import au.com.bravitro.trademax.client.domain.AccountProxy;

import com.google.inject.Singleton;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

@Singleton
public class SummitAccountContext {
	private final ObjectProperty<AccountProxy> accountProperty = new SimpleObjectProperty<>();

	public AccountProxy getAccount() {
		return accountProperty.get();
	}

	public void setAccount(AccountProxy account) {
		accountProperty.set(account);
	}
}

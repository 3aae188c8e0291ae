/*
 * Base for widgets that follow the selected account. It keeps the account and adviser code from
 * each SummitAccountSelectedEvent and calls the subclass hook onAccountSelected only when the
 * account id changes. Subclasses read the stored values through the protected getters.
 */
package au.com.bravitro.trademax.client.summit;

import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.summit.event.SummitAccountSelectedEvent;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Provider;

import java.util.Objects;

public abstract class SummitAccountWidget
		extends SummitWidget {

	private AccountProxy account;
	private SummitAdviserCodeProxy adviserCode;

	protected SummitAccountWidget(EventBus eventBus,
	                              RequestTokenFactory requestTokenFactory,
	                              Provider<SummitContext> summitServiceProvider) {
		super(eventBus, requestTokenFactory, summitServiceProvider);
	}

	@Subscribe
	public void onAccountSelectedEvent(SummitAccountSelectedEvent event) {
		// Ids are compared rather than account objects, so an event for the same account (or null
		// followed by null) updates the adviser code without calling the hook.
		AccountIdProxy previousAccountId = (account == null ? null : account.getAccountId());
		account = event.getAccount();
		AccountIdProxy accountId = (account == null ? null : account.getAccountId());
		adviserCode = event.getAdviserCode();
		if (!Objects.equals(previousAccountId, accountId)) {
			onAccountSelected();
		}
	}
	
	protected AccountProxy getAccount() {
		return account;
	}

	protected AccountIdProxy getAccountId() {
		return account == null ? null : account.getAccountId();
	}

	protected SummitAdviserCodeProxy getAdviserCode() {
		return adviserCode;
	}

	protected String getAdviserText(AdviserCodeIdProxy adviserCodeId) {
		String adviserText = adviserCodeId.getAdviserCode();

		if (adviserCode != null && !Strings.isNullOrEmpty(adviserCode.getAdviserName())) {
			// E.g. code "AB1" with name "Smith" gives "AB1 - Smith"; with no stored adviser or an
			// empty name, only the code is returned. The name comes from the stored adviser, not
			// from the argument.
			adviserText += " - " + adviserCode.getAdviserName();
		}

		return adviserText;
	}

	protected abstract void onAccountSelected();

}

/*
 * Fills the shared order pad view's account and instrument labels. Account name and number are set
 * at once from the given account, while the details line is built in a callback once an
 * account-details request to the order pad context succeeds. Instrument text comes from an order,
 * an instrument or a search result, with one overload for each. The view and the context provider
 * are held for the helper's lifetime and used on every call.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAccountDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;

import com.google.inject.Provider;

import javafx.collections.ObservableList;

public class OrderHelper {
	private final OrderView view;
	private final Provider<OrderPadContext> orderPadContextProvider;

	public OrderHelper(OrderView view, Provider<OrderPadContext> orderPadContextProvider) {
		this.view = view;
		this.orderPadContextProvider = orderPadContextProvider;
	}

	public void configureAccountDetails(final AccountProxy account) {
		if (account != null) {
			String accountNumber = account.getAccountId().getAccountNumber();
			view.getAccountName().textProperty().set(account.accountNameProperty().get());
			view.getAccountNumber().textProperty().set(accountNumber);

			// A fresh context is taken from the provider for each call. The details label is not
			// cleared first, so it keeps its earlier text until this request succeeds.
			orderPadContextProvider.get().getAccountDetails(account.getAccountId())
					.fire(new AbstractReceiver<OrderPadAccountDetailsProxy>() {
						@Override
						public void onSuccess(OrderPadAccountDetailsProxy response) {
							// Builds adviser code, then the account type description if present,
							// then the account type, then " HIN: " and the HIN. With adviser
							// "AD1", description "Individual", type "X" and HIN "123", the result
							// is "AD1 Individual X HIN: 123". With a null response, the result is
							// just "AD1 X".
							StringBuilder detailLine = new StringBuilder();
							detailLine.append(account.getAdviserCodeId().getAdviserCode());
							if (response != null) {
								String accountTypeDescription = response.accountTypeDescriptionProperty().get();
								if (accountTypeDescription != null) {
									detailLine.append(' ').append(accountTypeDescription);
								}
							}
							detailLine.append(' ').append(account.getAccountTypeId().getAccountType());
							if (response != null) {
								// The " HIN: " label is added whenever a response exists, even if
								// the HIN itself is null.
								detailLine.append(" HIN: ");
								String hin = response.hinProperty().get();
								if (hin != null) {
									detailLine.append(hin);
								}
							}
							view.getAccountDetails().textProperty().set(detailLine.toString());
						}
					});
		} else {
			// A null account blanks all three labels, and no request is sent.
			view.getAccountName().textProperty().set("");
			view.getAccountNumber().textProperty().set("");
			view.getAccountDetails().textProperty().set("");
		}
	}

	public void configureInstrumentDetails(final Order order) {
		// With exactly one leg, that leg's security code is used; with zero or several legs, the
		// order's own code is used. Either way it is suffixed with "." and the market's display
		// name, for example "ABC.XYZ". The order's exchange market must be non-null.
		ObservableList<OrderLeg> orderLegs = order.legsProperty();
		if (orderLegs.size() == 1) {
			view.getInstrumentId().setText(orderLegs.iterator().next().getSecurityCode() + "."
					+ order.exchangeMarketProperty().getValue().getDisplayName());
		} else {
			view.getInstrumentId().setText(order.getSecurityCode() + "." + order.exchangeMarketProperty().getValue().getDisplayName());
		}
	}

	public void configureInstrumentDetails(final Instrument instrument) {
		// A null instrument leaves the current text unchanged, and the same holds for the
		// search-result overload.
		if (instrument != null) {
			view.getInstrumentId().setText(instrument.getSecurityAndExchangeCode());
		}
	}

	public void configureInstrumentDetails(final InstrumentSearchResultProxy instrument) {
		if (instrument != null) {
			view.getInstrumentId().setText(InstrumentSearchResultProxy.Util.getSecurityAndExchangeCode(instrument));
		}
	}

}

/*
 * Holds one row of the bulk orders table: a new broker order, plus the chosen account, security,
 * order taker and the error from a failed send. The date-time and convenience properties read
 * through to the order, so table columns follow changes to it.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderNewProxy;
import au.com.bravitro.trademax.client.domain.broker.SecurityCodeInfoProxy;

import java.math.BigDecimal;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public class BulkOrderRow
{
	private AccountProxy             account;
	private SecurityCodeInfoProxy    securityCodeInfo;
	private BrokerAdviserCodeProxy   takenBy;
	/**
	 * The order is fixed for the row's lifetime; the other selections can be replaced with their
	 * setters.
	 */
	private final BrokerOrderNewProxy order;
	/**
	 * The error message is filled in by the presenter when the back office rejects this row's
	 * order.
	 */
	private final SimpleStringProperty errorMessage   = new SimpleStringProperty();
	private final SimpleStringProperty orderDateTime  = new SimpleStringProperty();

	public BulkOrderRow(BrokerOrderNewProxy order)
	{
		this.order = order;
		// The binding follows both order properties. A date "D" and time "T" give "D T", and a
		// null part is rendered as the text "null" by Bindings.concat.
		this.orderDateTime.bind(
				Bindings.concat(order.orderDateProperty(),
						" ",
						order.orderTimeProperty()));
	}

	public AccountProxy getAccount()
	{
		return account;
	}

	public void setAccount(AccountProxy account)
	{
		this.account = account;
	}

	public SecurityCodeInfoProxy getSecurityCodeInfo()
	{
		return securityCodeInfo;
	}

	public void setSecurityCodeInfo(SecurityCodeInfoProxy securityCodeInfo)
	{
		this.securityCodeInfo = securityCodeInfo;
	}

	public BrokerOrderNewProxy getOrder()
	{
		return order;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage.setValue(errorMessage);
	}

	public Property<String> errorMessageProperty()
	{
		return errorMessage;
	}

	public ObservableValue<String> orderDateTimeProperty()
	{
		return orderDateTime;
	}

	// These added for convenience
	public ObservableValue<BigDecimal> brokerageValueProperty()
	{
		// Each convenience property returns the order's own property, so a column bound to it
		// updates when the order changes.
		return order.brokerageValueProperty();
	}

	public ObservableValue<String> openCloseCodeProperty()
	{
		return order.openCloseCodeProperty();
	}

	public ObservableValue<String> buySellCodeProperty()
	{
		return order.buySellCodeProperty();
	}

	public BrokerAdviserCodeProxy getTakenBy()
	{
		return takenBy;
	}

	public void setTakenBy(BrokerAdviserCodeProxy takenBy)
	{
		this.takenBy = takenBy;
	}
}

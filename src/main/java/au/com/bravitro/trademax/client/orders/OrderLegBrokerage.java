/*
 * Copies one order leg's brokerage details from a protocol TCOrderLegBrokerage into final fields
 * at construction, so an instance never changes afterwards.
 */
package au.com.bravitro.trademax.client.orders;

import com.dionglobal.trademax.client.protocol.TCOrderLegBrokerage;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OrderLegBrokerage {

	private final String brokerageCode;
	private final BigDecimal brokerageValue;
	private final String brokerageValueType;
	private final BigDecimal minimumBrokerage;

	public OrderLegBrokerage(@Nonnull TCOrderLegBrokerage brokerage) {
		// Code and value type are read without a presence check, unlike the two amounts below.
		this.brokerageCode = brokerage.getBrokerageCode();
		// Amounts are decoded to BigDecimal only when the message carries them; otherwise they
		// stay null, so callers must check before doing arithmetic.
		this.brokerageValue = brokerage.hasBrokerageValue()
				? DataTypeUtils.decodeBigDecimal(brokerage.getBrokerageValue()) : null;
		this.brokerageValueType = brokerage.getBrokerageValueType();
		this.minimumBrokerage = brokerage.hasMinimumBrokerage()
				? DataTypeUtils.decodeBigDecimal(brokerage.getMinimumBrokerage()) : null;
	}

	public @Nullable String getBrokerageCode() {
		return brokerageCode;
	}

	public @Nullable BigDecimal getBrokerageValue() {
		return brokerageValue;
	}

	public @Nullable String getBrokerageValueType() {
		return brokerageValueType;
	}

	public @Nullable BigDecimal getMinimumBrokerage() {
		return minimumBrokerage;
	}

}

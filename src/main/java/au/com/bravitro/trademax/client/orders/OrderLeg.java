package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.mdp.protocol.DTPosition;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.base.Strings;

import java.math.BigDecimal;

import javax.annotation.Nullable;

/**
 * One leg of an order. It is either built whole by a constructor or refreshed in place by
 * updateFromOrderData.
 */
public class OrderLeg {
	private InstrumentId instrumentId;
	private int ratio;

	/** Whether the client wants to buy or sell. */
	private Order.SideType side;

	/** Whether the position will remain open. */
	private Order.PositionType position;

	/**
	 * Limit price for this leg. May be <code>null</code>.
	 */
	private BigDecimal price;

	private Exchange exchange;

	/** The code. */
	private String securityCode;

	/** A StringRep for the actual (underlying) instrument, prepared server side. */
	private String instrumentDescription;

	private String instrumentCodeSecurityCode;
	private OrderLegBrokerage brokerage;

	/**
	 * Instantiates a new OrderLeg with null fields.
	 */
	public OrderLeg() {
	}

	/**
	 * Instantiates a new OrderLeg.
	 *
	 * @param instrumentId
	 *            Instrument ID
	 * @param exchange
	 * @param securityCode
	 *            the security code as sent from server.
	 * @param instrumentDescription
	 *            A custom string describing the underlying instrument. May be the same as securityCode.
	 * @param ratio
	 *            The ratio
	 * @param side
	 * @param position
	 * @param price
	 */
	public OrderLeg(InstrumentId instrumentId, Exchange exchange, String securityCode, String instrumentDescription,
			int ratio, Order.SideType side, Order.PositionType position, BigDecimal price) {
		// No short code is given, so getSecurityAndExchangeCode falls back to securityCode.
		this(instrumentId, exchange, securityCode, instrumentDescription, ratio, side, position, price, null);
	}

	/**
	 * Instantiates a new OrderLeg.
	 *
	 * @param instrumentId
	 *            Instrument ID
	 * @param exchange
	 * @param securityCode
	 *            the security code as sent from server.
	 * @param instrumentDescription
	 *            A custom string describing the underlying instrument. May be the same as securityCode.
	 * @param ratio
	 *            The ratio
	 * @param side
	 * @param position
	 * @param price
	 * @param instrumentCodeSecurityCode
	 *            the short code, e.g. "BHP" if one is available. May be null.
	 */
	public OrderLeg(InstrumentId instrumentId, Exchange exchange, String securityCode, String instrumentDescription,
			int ratio, Order.SideType side, Order.PositionType position, BigDecimal price,
			String instrumentCodeSecurityCode) {
		this.instrumentId = instrumentId;
		this.exchange = exchange;
		this.securityCode = securityCode;
		this.instrumentDescription = instrumentDescription;

		this.ratio = ratio;
		this.side = side;
		this.position = position;
		this.price = price;
		this.instrumentCodeSecurityCode = instrumentCodeSecurityCode;
	}

	public InstrumentId getInstrumentId() {
		return instrumentId;
	}

	public int getRatio() {
		return ratio;
	}

	public Order.SideType getSide() {
		return side;
	}

	public Order.PositionType getPosition() {
		return position;
	}

	public BigDecimal getPrice() {
		return price;
	}

	/**
	 * the security code as sent from server.
	 */
	public String getSecurityCode() {
		return securityCode;
	}

	/**
	 * gets the code that should be displayed in user interface
	 */
	public String getSecurityAndExchangeCode() {
		// prefer the short instrument code when one is available
		String retVal;
		// An empty short code counts as absent. For example, short code "BHP" with an exchange
		// display name "X" gives "BHP.X". exchange must be non-null here, and it can be null after
		// an update whose leg has no exchange.
		if (Strings.isNullOrEmpty(instrumentCodeSecurityCode)) {
			retVal = securityCode + '.' + exchange.getDisplayName();
		} else {
			retVal = instrumentCodeSecurityCode + '.' + exchange.getDisplayName();
		}
		return retVal;
	}

	public Exchange getExchange() {
		return exchange;
	}

	public String getInstrumentDescription() {
		return instrumentDescription;
	}

	public String getInstrumentCodeSecurityCode() {
		return instrumentCodeSecurityCode;
	}

	/**
	 * Returns the brokerage associated with this leg, or {@code null} if no brokerage is present.
	 * 
	 * @return the brokerage (maybe null)
	 */
	public @Nullable OrderLegBrokerage getBrokerage() {
		return brokerage;
	}

	/**
	 * Updates this leg from order data.
	 * 
	 * @param tcleg
	 */
	void updateFromOrderData(TCOrderLeg tcleg) {
		// The instrument id is read without a presence check, unlike the optional fields below.
		instrumentId = InstrumentId.fromPush(tcleg.getInstrumentId());
		securityCode = tcleg.hasSecurityCode() ? tcleg.getSecurityCode() : null;
		exchange = tcleg.hasExchange() ? Exchange.fromPush(tcleg.getExchange()) : null;
		// An absent ratio becomes 0 because the field is a primitive int.
		ratio = tcleg.hasRatio() ? tcleg.getRatio() : 0;

		// A side that is neither SELL nor BUY leaves the previous side in place, so side is never
		// cleared by an update.
		if (tcleg.getSide() == DTSide.SELL) {
			side = Order.SideType.SELL;
		} else if (tcleg.getSide() == DTSide.BUY) {
			side = Order.SideType.BUY;
		}

		// A present position other than CLOSE or OPEN keeps the previous value. Only an absent
		// position clears it to null.
		if (tcleg.hasPosition()) {
			if (tcleg.getPosition() == DTPosition.CLOSE) {
				position = Order.PositionType.CLOSE;
			} else if (tcleg.getPosition() == DTPosition.OPEN) {
				position = Order.PositionType.OPEN;
			}
		} else {
			position = null;
		}

		price = tcleg.hasPrice() ? DataTypeUtils.decodeBigDecimal(tcleg.getPrice()) : null;
		instrumentDescription = tcleg.hasInstrumentDescription() ? tcleg.getInstrumentDescription() : null;
		instrumentCodeSecurityCode = tcleg.hasInstrumentCodeSecurityCode() ? tcleg.getInstrumentCodeSecurityCode()
				: null;
		// A new brokerage object is built on every update, so getBrokerage can return null only
		// for legs made by a constructor.
		brokerage = new OrderLegBrokerage(tcleg.getBrokerage());
	}

}

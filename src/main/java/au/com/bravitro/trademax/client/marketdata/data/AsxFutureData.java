/*
 * Holds one futures contract's symbol and description, a month date parsed from the description,
 * and observable price and volume figures. updateFromTCFutureData merges a TCFutureData message:
 * only the fields the message carries are overwritten, and the rest keep their last value. Each
 * incoming value is parsed by toBigDecimal. The observables are returned as themselves, so holders
 * can both watch and set them.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;

import com.dionglobal.trademax.client.protocol.TCFutureData;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AsxFutureData {
	
	private final String symbol;
	private final String description;
	private final Date date;
	private final LiteObjectObservable<BigDecimal> openInterest = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> quantityBid = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> bid = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> ask = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> quantityAsk = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> last = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> open = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> high = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> low = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> change = new LiteObjectObservable<BigDecimal>();
	private final LiteObjectObservable<BigDecimal> percentageChange = new LiteObjectObservable<BigDecimal>();

	public AsxFutureData(String symbol, String description) {
		this.description = description;
		// The date is derived once here and never recomputed. A description that does not parse
		// leaves it null for the object's life.
		date = getDateFromDescription(description);
		this.symbol = symbol;
	}

	/**
	 * Only an 8-character description is parsed, as "MMM-yyyy": three-letter month, a dash,
	 * four-digit year (3 + 1 + 4 = 8). Month names are English ("Jun", "Sep"), whatever the locale. Any other length, a
	 * null, or a parse failure yields null. The result is the first day of that month at midnight.
	 */
	private Date getDateFromDescription(String description) {
		if(description != null && description.length() == 8) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH);
				return sdf.parse(description);
			}
			catch (ParseException e) {}
		}
		return null;
	}

	/**
	 * A message carrying only bid and ask changes just those two fields. Open, high, low and the
	 * rest keep what earlier messages set.
	 */
	public void updateFromTCFutureData(TCFutureData tcFutureData) {
		if(tcFutureData.hasOpenInterest()) {
			// A present but unparseable value still calls set, with null, so it clears the field
			// rather than being skipped.
			openInterest.set(toBigDecimal(tcFutureData.getOpenInterest()));
		}
		if(tcFutureData.hasQuantityBid()) {
			quantityBid.set(toBigDecimal(tcFutureData.getQuantityBid()));
		}

		if(tcFutureData.hasBid()) {
			bid.set(toBigDecimal(tcFutureData.getBid()));
		}

		if(tcFutureData.hasAsk()) {
			ask.set(toBigDecimal(tcFutureData.getAsk()));
		}

		if(tcFutureData.hasQuantityAsk()) {
			quantityAsk.set(toBigDecimal(tcFutureData.getQuantityAsk()));
		}

		if(tcFutureData.hasLast()) {
			last.set(toBigDecimal(tcFutureData.getLast()));
		}

		if(tcFutureData.hasOpen()) {
			open.set(toBigDecimal(tcFutureData.getOpen()));
		}

		if(tcFutureData.hasHigh()) {
			high.set(toBigDecimal(tcFutureData.getHigh()));
		}

		if(tcFutureData.hasLow()) {
			low.set(toBigDecimal(tcFutureData.getLow()));
		}

		if(tcFutureData.hasChange()) {
			change.set(toBigDecimal(tcFutureData.getChange()));
		}

		if(tcFutureData.hasPercentageChange()) {
			percentageChange.set(toBigDecimal(tcFutureData.getPercentageChange()));
		}
	}

	/**
	 * Returns null for a null input and for any exception thrown while parsing. For example,
	 * "12.5" gives 12.5 and "n/a" gives null. Since the BigDecimal constructor accepts exponents,
	 * "1E3" is also parsed.
	 */
	public BigDecimal toBigDecimal(String value) {
		if(value != null) {
			try {
				return new BigDecimal(value);
			}

			catch(Exception e)  { return null;}
		}
		return null;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getDescription() {
		return description;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * These getters return the writable observables themselves rather than read-only views, so any
	 * holder can change the values.
	 */
	public LiteObjectObservable<BigDecimal> openInterestProperty() {
		return openInterest;
	}

	public LiteObjectObservable<BigDecimal> quantityBidProperty() {
		return quantityBid;
	}

	public LiteObjectObservable<BigDecimal> bidProperty() {
		return bid;
	}

	public LiteObjectObservable<BigDecimal> askProperty() {
		return ask;
	}

	public LiteObjectObservable<BigDecimal> quantityAskProperty() {
		return quantityAsk;
	}

	public LiteObjectObservable<BigDecimal> lastProperty() {
		return last;
	}

	public LiteObjectObservable<BigDecimal> openProperty() {
		return open;
	}

	public LiteObjectObservable<BigDecimal> highProperty() {
		return high;
	}

	public LiteObjectObservable<BigDecimal> lowProperty() {
		return low;
	}

	public LiteObjectObservable<BigDecimal> changeProperty() {
		return change;
	}

	public LiteObjectObservable<BigDecimal> percentageChangeProperty() {
		return percentageChange;
	}
}

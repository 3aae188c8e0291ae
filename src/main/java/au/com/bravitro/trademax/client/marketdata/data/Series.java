/*
 * Immutable key identifying a series by seven integer fields, built either from the fields
 * directly or from a pushed DTSeries. equals and hashCode both use all seven fields. compareTo
 * also compares all seven, returning zero only when every field matches, so the ordering is
 * consistent with equals and instances behave the same as keys in hash and sorted collections.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.DTSeries;

import java.util.Objects;

public class Series implements Comparable<Series>{
	private final int country;
	private final int market;
	private final int instrumentGroup;
	private final int modifier;
	private final int commodity;
	private final int expiryDate;
	private final int strikePrice;

	public Series(int country, int market, int instrumentGroup, int modifier, int commodity, int expiryDate, int strikePrice) {
		this.country = country;
		this.market = market;
		this.instrumentGroup = instrumentGroup;
		this.modifier = modifier;
		this.commodity = commodity;
		this.expiryDate = expiryDate;
		this.strikePrice = strikePrice;
	}

	public Series(DTSeries series) {
		// Copies the seven DTSeries fields in the primary constructor's parameter order; the
		// DTSeries must be non-null.
		this(series.getCountry(), series.getMarket(), series.getInstrumentGroup(), series.getModifier(), series.getCommodity(), series.getExpiryDate(), series.getStrikePrice());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Series series = (Series) o;

		return
			country == series.country &&
			market == series.market &&
			instrumentGroup == series.instrumentGroup &&
			modifier == series.modifier &&
			commodity == series.commodity &&
			expiryDate == series.expiryDate &&
			strikePrice == series.strikePrice;

	}

	@Override
	public int hashCode() {
		return Objects.hash(country, market, instrumentGroup, modifier, commodity, expiryDate, strikePrice);
	}

	@Override
	public int compareTo(Series that) {
		if (that == this) {
			return 0;
		}

		// Integer.compare avoids the overflow that subtracting two large ints of opposite sign
		// could cause.
		int comp = Integer.compare(commodity, that.commodity);
		if (comp != 0) {
			return comp;
		}

		comp = Integer.compare(expiryDate, that.expiryDate);
		if (comp != 0) {
			return comp;
		}

		comp = Integer.compare(strikePrice, that.strikePrice);
		if (comp != 0) {
			return comp;
		}

		comp = Integer.compare(instrumentGroup, that.instrumentGroup);
		if (comp != 0) {
			return comp;
		}

		comp = Integer.compare(modifier, that.modifier);
		if (comp != 0) {
			return comp;
		}

		comp = Integer.compare(market, that.market);
		if (comp != 0) {
			return comp;
		}

		return Integer.compare(country, that.country);
	}
}

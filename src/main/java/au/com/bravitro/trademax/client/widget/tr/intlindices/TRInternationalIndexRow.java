/*
 * Models one line of the international indices table: either a region header, which has no RIC, or
 * an index identified by its RIC whose live quote is attached later. The static comparators order
 * rows by region, by fixed list position, or by one quote field. Each field comparison goes
 * through nullSafeCompare, so missing values sort first.
 */
package au.com.bravitro.trademax.client.widget.tr.intlindices;

import au.com.bravitro.trademax.client.marketdata.data.TRQuote;

import java.math.BigDecimal;
import java.util.Comparator;

public class TRInternationalIndexRow {

	private final TRRegion region;
	/**
	 * Position in the widget's fixed list; ORDER_COMPARATOR uses it to restore that list order.
	 */
	private final int order;
	private final String ric;
	/**
	 * Null until the quote subscription first answers for this RIC, and never set for header rows.
	 */
	private TRQuote quote;

	public TRInternationalIndexRow(int order, TRRegion region, String ric) {
		this.order = order;
		this.ric = ric;
		this.region = region;
	}

	/**
	 * A null RIC is the only thing that marks a row as a region header; there is no separate flag.
	 */
	public boolean isHeader() { return ric == null; }

	public TRRegion getRegion() { return region; }

	public String getRic() { return ric; }

	public TRQuote getQuote() { return quote; }

	public void setQuote(TRQuote quote) { this.quote = quote; }


	/**
	 * Sorts by region declaration order and places a region's header ahead of that region's index
	 * rows. Two index rows of the same region compare equal, so a stable sort keeps their existing
	 * relative order. Example: a South America index against the North America header compares
	 * ordinals 1 and 0, so the index sorts after the header.
	 */
	public static Comparator<TRInternationalIndexRow> REGION_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				int comp = Integer.compare(o1.region.ordinal(), o2.region.ordinal());
				if (comp != 0) {
					return comp;
				} else if (o1.isHeader() || o2.isHeader()) {
					return (o1.isHeader()) ? -1 : 1;
				} else {
					return 0;
				}
			}
		}
	};

	public static Comparator<TRInternationalIndexRow> ORDER_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return Integer.compare(o1.order, o2.order);
			}
		}
	};

	public static Comparator<TRInternationalIndexRow> NAME_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return nullSafeCompare(o1.quote.nameProperty().getValue(),
						o2.quote.nameProperty().getValue());
			}
		}
	};

	/**
	 * Compares RICs directly, so header rows, whose RIC is null, sort before every index row.
	 */
	public static Comparator<TRInternationalIndexRow> RIC_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return nullSafeCompare(o1.ric, o2.ric);
			}
		}
	};

	public static Comparator<TRInternationalIndexRow> LAST_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return nullSafeCompare(o1.quote.lastProperty().getValue(), o2.quote.lastProperty().getValue());
			}
		}
	};

	public static Comparator<TRInternationalIndexRow> HIGH_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return nullSafeCompare(o1.quote.highProperty().getValue(), o2.quote.highProperty().getValue());
			}
		}
	};

	public static Comparator<TRInternationalIndexRow> LOW_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return nullSafeCompare(o1.quote.lowProperty().getValue(), o2.quote.lowProperty().getValue());
			}
		}
	};

	public static Comparator<TRInternationalIndexRow> NET_CHANGE_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return nullSafeCompare(o1.quote.netChangeProperty().getValue(), o2.quote.netChangeProperty().getValue());
			}
		}
	};

	public static Comparator<TRInternationalIndexRow> PCT_CHANGE_COMPARATOR = new Comparator<TRInternationalIndexRow>() {
		public int compare(TRInternationalIndexRow o1, TRInternationalIndexRow o2) {
			if (o1 == o2) {
				return 0;
			} else {
				return nullSafeCompare(o1.quote.percentageChangeProperty().getValue(), o2.quote.percentageChangeProperty().getValue());
			}
		}
	};


	/**
	 * Null sorts below any value, and two nulls compare equal through the identity check.
	 * Otherwise natural ordering applies, so BigDecimal fields compare by numeric value: 2.0
	 * against 2.00 gives 0.
	 */
	private static <T extends Comparable<T>> int nullSafeCompare(T t1, T t2) {
		if (t1 == t2) {
			return 0;
		} else if (t1 == null) {
			return -1;
		} else if (t2 == null) {
			return 1;
		} else {
			return t1.compareTo(t2);
		}
	}
}

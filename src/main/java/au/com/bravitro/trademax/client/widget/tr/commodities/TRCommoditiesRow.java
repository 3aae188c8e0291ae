/*
 * Models one commodities table row, either a category header (no RIC) or an instrument row whose
 * live quote is attached later through setQuote. The static comparators define row orderings: by
 * category with headers first, by creation order, and by RIC or a single quote field. All field
 * comparators go through nullSafeCompare, which puts null values after non-null ones. The
 * quote-field comparators read the quote's properties directly, so both rows compared must already
 * carry a quote.
 */
package au.com.bravitro.trademax.client.widget.tr.commodities;

import au.com.bravitro.trademax.client.marketdata.data.TRQuote;

import java.math.BigDecimal;
import java.util.Comparator;

public class TRCommoditiesRow {
	private final TRCommodityCategory category;
	private final String ric;
	private final int order;
	
	private TRQuote quote;
	
	public TRCommoditiesRow(int order, TRCommodityCategory category, String ric) {
		this.order = order;
		this.ric = ric;
		this.category = category;
	}
	
	/**
	 * A row counts as a header only when its RIC is null, so the constructor takes null to build a
	 * header.
	 */
	public boolean isHeader() {
		return ric==null;
	}

	public TRCommodityCategory getCategory() {
		return category;
	}

	public String getRic() {
		return ric;
	}

	public TRQuote getQuote() {
		return quote;
	}

	public void setQuote(TRQuote quote) {
		this.quote = quote;
	}

	/**
	 * Sorts by the enum's declaration position, not its text, so ENERGY (ordinal 2) sorts after
	 * PRECIOUS_METALS_SPOT (ordinal 0). Within one category the header comes first, and any two
	 * instrument rows compare equal, so their relative order is left to whatever else decides
	 * ties.
	 */
	public static Comparator<TRCommoditiesRow> CATEGORY_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			
			int comp = Integer.compare(o1.category.ordinal(), o2.category.ordinal());
			if (comp!=0) return comp;
			if ((o1.isHeader() && !o2.isHeader()) || (!o1.isHeader() && o2.isHeader())) {
				return o1.isHeader() ? -1 : 1;
			}
			
			return 0;
		}
	};
	
	/**
	 * Restores the order number the creator gave each row, which in the widget is its position in
	 * the fixed list.
	 */
	public static Comparator<TRCommoditiesRow> ORDER_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return Integer.compare(o1.order, o2.order);
		}
	};

	/**
	 * Identical references, including two nulls, are equal. Otherwise null counts as greater, so
	 * nulls sort last in ascending order: comparing (null, 5) returns 1 and (5, null) returns -1.
	 */
	private static <T extends Comparable<T>> int nullSafeCompare(T t1, T t2) {
		if (t1==t2) {
			return 0;
		} else {
			if (t2==null) return -1;
			if (t1==null) return 1;
			return t1.compareTo(t2);
		}
	}
	
	/**
	 * Dereferences both rows' quotes, so calling it on a header row or a row not yet subscribed
	 * would throw; the same holds for every quote-field comparator below.
	 */
	public static Comparator<TRCommoditiesRow> NAME_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return nullSafeCompare(o1.quote.nameProperty().getValue(), o2.quote.nameProperty().getValue());
		}
	};

	public static Comparator<TRCommoditiesRow> RIC_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return nullSafeCompare(o1.ric, o2.ric);
		}
	};
	
	public static Comparator<TRCommoditiesRow> LAST_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return nullSafeCompare(o1.quote.lastProperty().getValue(), o2.quote.lastProperty().getValue());
		}
	};
	
	public static Comparator<TRCommoditiesRow> HIGH_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return nullSafeCompare(o1.quote.highProperty().getValue(), o2.quote.highProperty().getValue());
		}
	};

	public static Comparator<TRCommoditiesRow> LOW_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return nullSafeCompare(o1.quote.lowProperty().getValue(), o2.quote.lowProperty().getValue());
		}
	};

	public static Comparator<TRCommoditiesRow> NET_CHANGE_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return nullSafeCompare(o1.quote.netChangeProperty().getValue(), o2.quote.netChangeProperty().getValue());
		}
	};

	public static Comparator<TRCommoditiesRow> PCT_CHANGE_COMPARATOR = new Comparator<TRCommoditiesRow>() {
		@Override
		public int compare(TRCommoditiesRow o1, TRCommoditiesRow o2) {
			if (o1==o2) return 0;
			return nullSafeCompare(o1.quote.percentageChangeProperty().getValue(), o2.quote.percentageChangeProperty().getValue());
		}
	};
}

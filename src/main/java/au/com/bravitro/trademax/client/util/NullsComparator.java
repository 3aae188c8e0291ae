/*
 * Orders elements by an extracted Comparable key, putting null keys first or last as nullFirst
 * says; two null keys are equal, and non-null keys use compareTo.
 */
package au.com.bravitro.trademax.client.util;

import java.util.function.Function;

public class NullsComparator<T, U extends Comparable<? super U>> implements Comparators<T> {
	private final boolean nullFirst;
	private final Function<? super T, ? extends U> keyExtractor;

	public  NullsComparator(boolean nullFirst, Function<? super T, ? extends U> keyExtractor) {
		this.nullFirst = nullFirst;
		this.keyExtractor = keyExtractor;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int compare(T o1, T o2) {
		U key1 = keyExtractor.apply(o1);
		U key2 = keyExtractor.apply(o2);
		if (key1 == null) { // Nulls
			// With nullFirst false, a null key against "x" returns 1.
			return key2 == null ? 0 : (nullFirst ? -1 : 1);
		} else if (key2 == null) {
			return nullFirst ? 1 : -1;
		} else {
			return key1.compareTo(key2);
		}
	}
	
}

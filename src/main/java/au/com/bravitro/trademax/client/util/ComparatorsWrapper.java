package au.com.bravitro.trademax.client.util;

import java.util.Comparator;

/**
 * Lets a plain comparator take part in {@link Comparators} chains.
 */
public class ComparatorsWrapper<T> implements Comparators<T> {
	private final Comparator<T> comparator;

	public ComparatorsWrapper(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int compare(T o1, T o2) {
		return comparator.compare(o1, o2);
	}
}

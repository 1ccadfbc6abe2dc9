/*
 * Orders arbitrary objects by mapping each one to a string with the given function and comparing
 * those strings with an AlphaNumComparator. The function runs on both arguments at every
 * comparison.
 */
package se.pelrabex.mt.tools.text;

import java.util.Comparator;
import java.util.function.Function;

public class GenericAlphaNumComparator<T> implements Comparator<T> {
	private final Function<T, String> toString;
	private final AlphaNumComparator delegate;
	
	public GenericAlphaNumComparator(Function<T, String> toString) {
		this.toString = toString;
		delegate = new AlphaNumComparator();
	}
	
	
	@Override
	public int compare(T t1, T t2) {
		String s1 = toString.apply(t1);
		String s2 = toString.apply(t2);
		return delegate.compare(s1, s2);
	}
}

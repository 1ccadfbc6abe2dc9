/*
 * Turns one value into text for join, one element at a time.
 */
package se.pelrabex.mt.tools.text;

public interface Stringify<T> {

    public String toString(T t);
}

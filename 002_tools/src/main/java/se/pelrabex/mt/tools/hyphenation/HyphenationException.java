/*
 * Checked exception that carries only a message and no cause.
 */
package se.pelrabex.mt.tools.hyphenation;

public class HyphenationException extends Exception {
	public  HyphenationException(String msg) {
		super(msg);
	}
}

package se.pelrabex.mt.tools.hyphenation;

/**
 * The hyphenation points of one word.
 */
public class Hyphenation {

	private final org.apache.fop.hyphenation.Hyphenation hyphenation;

	Hyphenation(org.apache.fop.hyphenation.Hyphenation hyphenation) {
		this.hyphenation = hyphenation;
	}

	/**
	 * The number of hyphenation points.
	 */
	public int length() {
		return hyphenation.length();
	}

	/**
	 * The text before the hyphenation point at index.
	 */
	public String getPreHyphenText(int index) {
		return hyphenation.getPreHyphenText(index);
	}

	/**
	 * The text after the hyphenation point at index.
	 */
	public String getPostHyphenText(int index) {
		return hyphenation.getPostHyphenText(index);
	}

	@Override
	public String toString() {
		return hyphenation.toString();
	}
}

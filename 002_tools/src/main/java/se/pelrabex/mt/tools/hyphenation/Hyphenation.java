package se.pelrabex.mt.tools.hyphenation;

/**
 * The hyphenation points of one word. The points count from the start of the word as it was
 * passed in, so the pre and post texts keep its leading and trailing punctuation.
 */
public class Hyphenation {

	private final String word;
	private final int[] points;

	Hyphenation(String word, int[] points) {
		this.word = word;
		this.points = points;
	}

	/**
	 * The number of hyphenation points.
	 */
	public int length() {
		return points.length;
	}

	/**
	 * The text before the hyphenation point at index.
	 */
	public String getPreHyphenText(int index) {
		return word.substring(0, points[index]);
	}

	/**
	 * The text after the hyphenation point at index.
	 */
	public String getPostHyphenText(int index) {
		return word.substring(points[index]);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(word);
		for (int i = points.length - 1; i >= 0; i--) {
			sb.insert(points[i], '-');
		}
		return sb.toString();
	}
}

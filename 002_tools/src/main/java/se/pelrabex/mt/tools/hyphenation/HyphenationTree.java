package se.pelrabex.mt.tools.hyphenation;

/**
 * The hyphenation patterns of one language, loaded from a pattern file.
 */
public class HyphenationTree {

	private final org.apache.fop.hyphenation.HyphenationTree tree;

	HyphenationTree(org.apache.fop.hyphenation.HyphenationTree tree) {
		this.tree = tree;
	}

	/**
	 * Hyphenates word, keeping at least remainCharCount characters before and pushCharCount
	 * characters after each point. Gives null when the word has no hyphenation point.
	 */
	public Hyphenation hyphenate(String word, int remainCharCount, int pushCharCount) {
		org.apache.fop.hyphenation.Hyphenation h = tree.hyphenate(word, remainCharCount, pushCharCount);
		return h == null ? null : new Hyphenation(word, h.getHyphenationPoints());
	}

	/**
	 * Adds a character class: the characters of chargroup are treated as the same letter, the
	 * first of them.
	 */
	public void addClass(String chargroup) {
		tree.addClass(chargroup);
	}
}

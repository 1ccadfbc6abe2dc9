package se.pelrabex.mt.tools.hyphenation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Source;

import org.xml.sax.InputSource;

/**
 * Loads hyphenation trees by language and keeps them cached.
 */
public class Hyphenator {

	private static final TreeCache cache = new TreeCache();

	public static TreeCache getHyphenationTreeCache() {
		return cache;
	}

	/**
	 * Gives the tree of lang (and country, when not null) from the pattern file "lang.xml" or
	 * "lang_country.xml" that resolver finds, or null when there is none. A key without a
	 * pattern file is not looked for again until the misses are cleared.
	 */
	public static HyphenationTree getHyphenationTree(String lang, String country, HyphenationTreeResolver resolver) {
		String key = country == null ? lang : lang + "_" + country;
		synchronized (cache) {
			HyphenationTree tree = cache.trees.get(key);
			if (tree != null || cache.missing.contains(key)) {
				return tree;
			}
			try {
				Source source = resolver.resolve(key + ".xml");
				org.apache.fop.hyphenation.HyphenationTree patterns = new org.apache.fop.hyphenation.HyphenationTree();
				patterns.loadPatterns(new InputSource(source.getSystemId()));
				tree = new HyphenationTree(patterns);
				cache.trees.put(key, tree);
			} catch (org.apache.fop.hyphenation.HyphenationException e) {
				Logger.getLogger(Hyphenator.class.getName()).log(Level.INFO, "No hyphenation patterns for {0}: {1}", new Object[]{key, e.getMessage()});
				cache.missing.add(key);
			}
			return tree;
		}
	}

	/**
	 * The loaded trees, and the keys that had no pattern file.
	 */
	public static class TreeCache {
		private final Map<String, HyphenationTree> trees = new HashMap<>();
		private final Set<String> missing = new HashSet<>();

		/**
		 * Forgets the keys that had no pattern file, so they are looked for again.
		 */
		public synchronized void clearMissing() {
			missing.clear();
		}
	}
}

package se.pelrabex.mt.tools.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.tools.hyphenation.Hyphenation;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;

/**
 * Keeps a hyphenation tree and a lookup of soft-hyphenated words; the tree's result takes priority
 * over the soft hyphens.
 */
public class HyphenateFacade {

    private final HyphenationTree tree;
    private final Map<String, String> softs;

    /**
     * Creates a hyphenating facade based on an hyphenating tree
     *
     * @param tree the hyphenating tree. If the tree is null only the soft
     * hyphens of the possible soft words are used
     * @param possibleSoftWords the possible soft words in the current segment
     */
    public HyphenateFacade(HyphenationTree tree, List<String> possibleSoftWords) {
        this.tree = tree;
        // Throws NullPointerException if possibleSoftWords is null; an empty list gives an empty
        // lookup.
        this.softs = createTree(possibleSoftWords);
    }

    /**
     * Hyphenates a word by the hyphenation tree. If the tree gives no
     * hyphenation, or there is no tree, the soft hyphens of a matching
     * possible soft word are used instead.
     *
     * @param word the word to hyphenate
     * @param remainCharCount the minimum number of characters that need
     * to remain unhyphenated (for the start of the word)
     * @param pushCharCount the minimum number of characters that need
     * to be pushed to the next line (for the rest of the word)
     * @return the hyphenated word, or null if no hyphenation was possible.
     */
    public HyphenatedWord hyphenate(
            String word, int remainCharCount, int pushCharCount) {
        if (tree != null) {
            Hyphenation h = tree.hyphenate(
                    word, remainCharCount, pushCharCount);
            // Soft hyphens are used only when the tree finds no hyphenation.
            if (h == null && softs.containsKey(word)) {
                return new HyphenatedWord(softs.get(word));
            }
            if (h == null) {
                return null;
            }
            return new HyphenatedWord(h);
        }
        if (softs.containsKey(word)) {
            HyphenatedWord h = new HyphenatedWord(softs.get(word));
            // Without a tree, a word with a single segment has no break point, so it gives null
            // instead of an empty result.
            return h.length() > 0 ? h : null;
        }
        return null;
    }

    private Map<String, String> createTree(List<String> possibleSoftWords) {
        Map<String, String> tmp = new HashMap<>();
        for (String soft : possibleSoftWords) {
            // Words without a soft hyphen are not stored, so they are never hyphenated without a
            // tree.
            if (soft.contains("\u00AD")) {
                tmp.put(soft.replaceAll("\u00AD", ""), soft);
                tmp.put(soft, soft);
                String[] parts = soft.split("\u00AD");
                List<String> pairs = new ArrayList<>();
                // Only runs of 2 to parts.length - 1 are added here; the whole word is stored
                // above, and a single part has no break point.
                for (int i = 2; i < parts.length; i++) {
                     pairs.addAll(pair(soft, i));
                }

                for (String s : pairs) {
                    tmp.put(s.replaceAll("\u00AD", ""), s);
                    tmp.put(s, s);
                }
            }
        }
        return Collections.unmodifiableMap(tmp);
    }

    private List<String> pair(String hyph, int tupleSize) {
        List<String> result = new ArrayList<>();
        String[] parts = hyph.split("\u00AD");
        for (int i = 0; i < parts.length - (tupleSize - 1); i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = i; j < i+tupleSize; j++) {
                sb.append(parts[j]).append("\u00AD");
            }
            if (sb.length() > 0) {
                // Drops the separator appended after the last part.
                sb.replace(sb.length() - 1, sb.length(), "");
            }
            result.add(sb.toString());
        }
        return result;
    }

    /**
     * A word hyphenated either by the tree method or by soft hyphens in the
     * text
     */
    public static final class HyphenatedWord {
        private final List<String> softHyphens;
        private final Hyphenation h;

        /**
         * Exactly one of h and softHyphens is set; every accessor checks h first.
         */
        private HyphenatedWord(Hyphenation h) {
            this.h = h;
            softHyphens = null;
        }

        private HyphenatedWord(String word) {
            this.softHyphens = createSoftHyphens(word);
            this.h = null;
        }

        public int length() {
            if (h != null) {
                return h.length();
            }

            return softHyphens.size() - 1;
        }

        public String getPostHyphenText(int index) {
            if (h != null) {
                return h.getPostHyphenText(index);
            }

            StringBuilder sb = new StringBuilder();
            for (int i = index + 1; i < softHyphens.size(); i++) {
                sb.append(softHyphens.get(i));
            }

            return sb.toString();
        }

        /**
         * For index 0 this gives "hy"; the pre and post texts at one index together rebuild the
         * word without hyphens.
         */
        public String getPreHyphenText(int index) {
            if (h != null) {
                return h.getPreHyphenText(index);
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= index; i++) {
                sb.append(softHyphens.get(i));
            }

            return sb.toString();
        }

        private List<String> createSoftHyphens(String word) {
            List<String> result = new ArrayList<>();
            for (String s : word.split("\u00ad")) {
                // Skips empty segments, so leading or doubled soft hyphens add no break point.
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
            return result;
        }
    }
}

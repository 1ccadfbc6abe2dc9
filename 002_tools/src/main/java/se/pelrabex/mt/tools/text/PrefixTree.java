/*
 * Builds a trie over sequences of type T made of components of type U, where each node stores the
 * whole prefix that leads to it. Subclasses supply the sequence operations (length, component
 * access, suffix, merge), and Strings does this for text. add walks or creates one node per
 * component and marks the final one as a match. match and longestCommon first look up the node for
 * a prefix, then collect every entry below it or follow single-child chains downward.
 */
package se.pelrabex.mt.tools.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * A prefix tree
 *
 * @param <T> prefix type
 * @param <U> prefix element type
 */
public abstract class PrefixTree<T, U> {
    public static class Strings extends PrefixTree<String, Character> {
        @Override
        protected String empty() {
            return "";
        }

        @Override
        protected int length(String value) {
            return value.length();
        }

        @Override
        protected Character componentAt(String value, int index) {
            return value.charAt(index);
        }

        @Override
        protected String merge(String current, boolean currentIsMatch, String suffix, Character component) {
            return current + component;
        }

        @Override
        protected String sub(String value, int beginIndex) {
            return value.substring(beginIndex);
        }
    }

    /**
     * The root holds the empty prefix; because its lastComponent is null, its match flag starts
     * true.
     */
    private PrefixNode root = new PrefixNode(empty());

    protected abstract T empty();

    protected abstract int length(T value);

    protected abstract U componentAt(T value, int index);

    protected abstract T merge(T current, boolean currentIsMatch, T suffix, U component);

    protected abstract T sub(T value, int beginIndex);

    protected T mergeDuplicates(T value1, T value2) {
        return value1;
    }

    public void clear() {
        this.root = new PrefixNode(this.empty());
    }

    public void add(T entry) {
        this.root.add(entry);
    }

    public List<T> match(T prefix) {
        return this.root.node(prefix).map(n -> n.matches()).orElse(new ArrayList<>());
    }

    public Optional<T> longestCommon(T prefix) {
        return this.root.node(prefix).map(n -> n.longestCommon().value());
    }

    private final class PrefixNode {
        private T prefix;
        private final U value;
        private boolean match;

        /**
         * A TreeMap keeps children sorted by component, so results come out in component order,
         * and U must be comparable.
         */
        private final Map<U, PrefixNode> suffixes = new TreeMap<>();

        PrefixNode(T prefix) {
            this.prefix = prefix;
            this.value = this.lastComponent(prefix);
            this.match = this.value == null;
        }

        void add(T suffix) {
            if (length(suffix) > 0) {
                U first = componentAt(suffix, 0);
                // The child's stored prefix is the parent prefix extended by the first component;
                // Strings ignores the match flag and suffix, e.g. "com" plus 'p' gives "comp".
                this.suffixes.computeIfAbsent(first, v ->
                        new PrefixNode(merge(this.prefix, this.match, suffix, first)))
                        .add(sub(suffix, 1));
            }
            else {
                // Reached when the whole entry is consumed; adding the same entry twice keeps the
                // first stored prefix by default.
                this.prefix = mergeDuplicates(this.prefix, suffix);
                this.match = true;
            }
        }

        T value() {
            return this.prefix;
        }

        Optional<PrefixNode> node(T prefix) {
            if (length(prefix) == 0) {
                return Optional.of(this);
            }

            // Consumes one component per level and yields an empty Optional as soon as a component
            // has no child.
            return Optional.ofNullable(this.suffixes.get(componentAt(prefix, 0)))
                    .flatMap(n -> n.node(sub(prefix, 1)));
        }

        /**
         * All terminating variations
         *
         * @return all terminating variations
         */
        List<T> matches() {
            List<T> result = new ArrayList<>();
            this.matches(s -> result.add(s));
            return result;
        }

        void matches(Consumer<T> onMatch) {
            // A leaf always counts, and an inner node counts only if an entry ended there, so
            // "computer" is reported even though "computer2" continues below it; the empty root is
            // never reported.
            if (this.suffixes.isEmpty() || this.match && length(this.value()) > 0) {
                onMatch.accept(this.value());
            }

            this.suffixes.values().forEach(n -> n.matches(onMatch));
        }

        /**
         * The longest common prefix
         *
         * @return the longest common prefix
         */
        PrefixNode longestCommon() {
            // Descends while exactly one branch continues, whether or not an entry ends on the
            // way.
            if (this.suffixes.size() == 1) {
                return this.suffixes.values().iterator().next().longestCommon();
            }

            return this;
        }

        U lastComponent(T value) {
            int length = length(value);

            return length == 0 ? null : componentAt(value, length - 1);
        }
    }

    public static void main(String[] args) {
        PrefixTree tree = new Strings();

        Arrays.asList("complete", "computer2", "computer", "computation", "other").forEach(tree::add);

        // Prints [computation, computer, computer2]: under "comput" the 'a' branch sorts before
        // 'e', and "computer" is emitted before its child "computer2".
        System.out.println(tree.match("compu"));
        // Prints "comp": "co", "com" and "comp" are passed through, and "comp" has two children,
        // 'l' and 'u', so the descent stops there.
        System.out.println(tree.longestCommon("co").orElse("-"));
        System.out.println(tree.longestCommon("x").orElse("-"));
    }
}

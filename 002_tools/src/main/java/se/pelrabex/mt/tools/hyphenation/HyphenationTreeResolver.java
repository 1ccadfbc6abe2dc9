package se.pelrabex.mt.tools.hyphenation;

import javax.xml.transform.Source;

/**
 * Finds the pattern file of a hyphenation tree.
 */
public interface HyphenationTreeResolver {

	/**
	 * Gives the source of the pattern file href, such as "sv.xml".
	 */
	Source resolve(String href);
}

/*
 * Walks both strings with separate indices, because a run of digits in one string can be longer
 * than the matching run in the other.
 */
package se.pelrabex.mt.tools.text;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Natural order: runs of digits compare as numbers, so "item2" comes before "item10". Other text
 * compares character by character.
 */
public class AlphaNumComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(s1, i);
				int end2 = digitsEnd(s2, j);
				// BigInteger compares digit runs of any length without overflow; "007" and "7"
				// compare equal, and the walk goes on after both runs.
				int result = new BigInteger(s1.substring(i, end1)).compareTo(new BigInteger(s2.substring(j, end2)));
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				if (c1 != c2) {
					return c1 - c2;
				}
				i++;
				j++;
			}
		}
		// Once one string runs out, the one with more characters left sorts later: "a1" against
		// "a1b" gives 0 - 1 = -1.
		return (s1.length() - i) - (s2.length() - j);
	}

	private static int digitsEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}
}

/*
 * Three horizontal alignments: left, center and right.
 */
package se.pelrabex.mt.tools.text;

public enum HorizontalAlign {
	LEFT, CENTER, RIGHT
}

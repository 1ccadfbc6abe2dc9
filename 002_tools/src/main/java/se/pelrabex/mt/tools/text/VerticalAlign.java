package se.pelrabex.mt.tools.text;

/**
 * Enumeration describing vertical alignment.
 *
 */
public enum VerticalAlign {
    /**
     * drawText uses this to put the block's top at the bounds' top, centred, or ending at the
     * bounds' bottom.
     */
    TOP(), MIDDLE, BOTTOM
}

package se.pelrabex.mt.tools.text;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;

/**
 * Helper class for rendering wrapped text within a box. Knows about
 * hyphenation and renders text accordingly.
 *
 */
public class TextPainter {

    public static final int MIN_SIZE = 10;
    public static final int DEFAULT_LABEL_WIDTH = 70;
    public static final int MIN_LABEL_WIDTH = 25;
    public static final int MIN_LABEL_HEIGHT = 10;
    /**
     * 70 - 5 = 65.
     */
    public static final int MIN_WIDTH_FOR_LABEL_INSIDE = DEFAULT_LABEL_WIDTH - 5;
    public static final int MIN_HEIGHT_FOR_LABEL_INSIDE = 20;
    public static final int LABEL_PADDING = 2;
    // used when placing labels on nodes
    public static final int LABEL_GAP_TO_VERTEX = 3;

    /**
     * Draw the text on the specified {@link Graphics} object.
     *
     * @param g the graphics object to use
     * @param bounds the bound of where the text will be rendered
     * @param text the text to render
     * @param htree the optionally preloaded {@link HyphenationTree}
     * to use for hyphenation
     * @param halign the horizontal text alignment
     * @param valign the vertical text alignment
     * @param hyphenate true if hyphenation should be used
     * @return the dimension of the rendered text
     * @see HyphenationTree
     * @see HyphenationManager#instance()
     */
    public static Dimension drawText(Graphics g, Rectangle2D bounds,
            String text, HyphenationTree htree, HorizontalAlign halign,
            VerticalAlign valign, boolean hyphenate) {
        // A null deferred painter means the lines are drawn straight onto g.
        return drawText(g, null, bounds, text, htree, halign, valign, hyphenate);
    }

    /**
     * Draw the text on the specified {@link Graphics} object.
     *
     * @param g the graphics object to use
     * @param bounds the bound of where the text will be rendered
     * @param dp a deferred painter for caller-supplied rendering
     * @param text the text to render
     * @param htree the optionally preloaded {@link HyphenationTree}
     * to use for hyphenation
     * @param halign the horizontal text alignment
     * @param valign the vertical text alignment
     * @param hyphenate true if hyphenation should be used
     * @return the dimension of the rendered text
     * @see HyphenationTree
     * @see HyphenationManager#instance()
     */
    public static Dimension drawText(Graphics g, DeferredPainter dp,
            Rectangle2D bounds, String text, HyphenationTree htree,
            HorizontalAlign halign, VerticalAlign valign, boolean hyphenate) {
        // Text wraps to the bounds' width only, and the height does not limit the number of lines.
        List<String> lines = layoutText(g, bounds, text, htree, hyphenate);
        return drawText(g, dp, bounds, lines, halign, valign);
    }

    /**
     * Draw the text on the specified {@link Graphics} object.
     *
     * @param g the graphics object to use
     * @param bounds the bound of where the text will be rendered
     * @param lines the text lines to render
     * @return the dimension of the rendered text
     * @param halign the horizontal text alignment
     * @param valign the vertical text alignment
     */
    public static Dimension drawText(Graphics g, Rectangle2D bounds,
            List<String> lines, HorizontalAlign halign, VerticalAlign valign) {
        return drawText(g, null, bounds, lines, halign, valign);
    }

    /**
     * Draw the text on the specified {@link Graphics} object.
     *
     * @param g the graphics object to use
     * @param bounds the bound of where the text will be rendered
     * @param dp the deferred painter to use
     * @param lines the text lines to render
     * @param halign the horizontal text alignment
     * @param valign the vertical text alignment
     * @return the dimension of the rendered text
     */
    public static Dimension drawText(Graphics g, DeferredPainter dp,
            Rectangle2D bounds, List<String> lines, HorizontalAlign halign,
            VerticalAlign valign) {

        double cx = bounds.getX() + bounds.getWidth() / 2;
        double cy = bounds.getY() + bounds.getHeight() / 2;

        /* Calculate cumulative dimension of all lines */
        Dimension dim = calculateDimension(g,lines);
        // Both sizes are rounded up to even so that halving them gives whole pixels. A
        // 15-pixel-high block becomes 16, and MIDDLE places its top 8 above the centre. The
        // returned dimension includes the added pixel.
        dim.height = dim.height % 2 == 0 ? dim.height : dim.height + 1;
        dim.width = dim.width % 2 == 0 ? dim.width : dim.width + 1;

        FontMetrics fm = getFontMetrics(g);
        double y = 0;

        // Neither switch has a default, and a null valign or halign throws NullPointerException
        // here. Lines are never clipped to the bounds' height.
        switch (valign) {
            case TOP:
                y = bounds.getY();
                break;
            case MIDDLE:
                // Example: bounds at y 0 with height 100 and a 30-high block give a top of 50 - 15
                // = 35. A block taller than the bounds extends past both edges.
                y = Math.round(cy - ((dim.height / 2f)));
                break;
            case BOTTOM:

                // The block's bottom meets the bounds' bottom, so text taller than the bounds
                // extends above its top.
                y = bounds.getY() + bounds.getHeight()
                        - (Math.round(dim.height));
                break;
        }

        for (String line : lines) {
            Rectangle2D lineDimension = fm.getStringBounds(line, g);
            LineMetrics lm = fm.getLineMetrics(line, g);
            double x = 0;
            switch (halign) {
                case LEFT:
                    x = bounds.getX();
                    break;
                case CENTER:
                    // Each line is centred on its own width, rounded to whole pixels, so lines of
                    // different widths share the bounds' centre.
                    x = (int) (cx - Math.round(lineDimension.getWidth() / 2d));
                    break;
                case RIGHT:
                    x = bounds.getX() + bounds.getWidth()
                            - (int) Math.round(lineDimension.getWidth());
                    break;
            }
            if (dp == null) {
                // Characters the current font cannot show are drawn in the Dialog font at the same
                // size.
                AttributedString str = createAttributedString(line, g.getFont(),
                        new Font("Dialog", Font.PLAIN, g.getFont().getSize()));
                // y is the line's top, but drawString expects the baseline, hence the added
                // ascent.
                g.drawString(str.getIterator(), (int) x, (int) y + (int) lm.getAscent());
            } else {
                // The deferred painter gets the same baseline position as drawString, plus the
                // line's box with its top at y and the string-bound size.
                Rectangle lineBounds = new Rectangle((int)x, (int)y, (int)lineDimension.getWidth(), (int)lineDimension.getHeight());
                dp.drawString(line, (int) x, (int) y + (int) lm.getAscent(), lineBounds, lm, bounds);
            }
            // Lines are stacked by their string-bound height, the same height calculateDimension
            // sums, so the block's size matches where the lines land.
            y += lineDimension.getHeight();
        }

        return dim;
    }

    /**
     * Attempt to split the string into chunks that will try to ensure that
     * unicode characters are displayed in their best fitting font.
     * 
     * @param text the text to split
     * @param main the main display font for the text
     * @param unicode the fallback font to use on unsupported glyph begin rendered.
     */
    public static AttributedString createAttributedString(String text, Font main, Font unicode) {
        AttributedString result = new AttributedString(text);
        int len = text.length();
        // An empty text gives an empty range here, which AttributedString rejects with
        // IllegalArgumentException.
        result.addAttribute(TextAttribute.FONT, main, 0, len);
        int emitted = 0;
        int canNotDisplayPos;

        // Loop over the remaining tail of the text. emitted is that tail's offset in the full
        // string, so attribute ranges stay in full-string positions. The loop ends once main can
        // show the whole tail, and a tail that main cannot show at all is consumed in one pass,
        // leaving an empty tail. Example: for "ab", a surrogate pair, then "cd", the first pass
        // gives the fallback font to 2..4, the tail becomes "cd" and emitted becomes 4.
        while ((canNotDisplayPos = main.canDisplayUpTo(text)) != -1) {
            String substr = text.substring(canNotDisplayPos);
            int[] counter = {0};
            // anyMatch stops at the first code point main can display, so counter holds only the
            // char length of the run that main cannot display. Character.charCount counts a
            // surrogate pair as two chars, so a range never splits one.
            boolean mainCanDisplay = substr.codePoints().anyMatch(cp -> {
                if (!main.canDisplay(cp)) {
                    counter[0] += Character.charCount(cp);
                    return false;
                }
                return true;
            });
            int end;
            if (mainCanDisplay) {
                end = canNotDisplayPos + counter[0];
            } else {
                end = canNotDisplayPos + substr.length();
            }
            result.addAttribute(TextAttribute.FONT, unicode, emitted + canNotDisplayPos, emitted + end);
            text = text.substring(end);
            emitted += end;
        }
        return result;
    }

    /**
     * Demo of createAttributedString on text mixing Latin letters with characters the main font
     * may lack, including a surrogate pair at the start, at the end and at both ends.
     */
    private static class TestStringComponent extends JComponent {

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(getForeground());
            Font mainFont = new Font("Segoe Print", Font.PLAIN, 25);
            Font fallbackFont = new Font("Serif", Font.PLAIN, 25);
            String s = "Test \u6f22\u9f0e\u7e41\u53e4\u5370 Test \u6f22\u9f0e\u7e41\u53e4\u5370 Test";
            String s2 = "12:35\ud83d\udc98";
            String s3 = "\ud83d\udc9812:35";
            String s4 = "\ud83d\udc9812:35\ud83d\udc98";
            g2d.drawString(createAttributedString(s, mainFont, fallbackFont).getIterator(), 20, 30);
            g2d.drawString(createAttributedString(s2, mainFont, fallbackFont).getIterator(), 20, 60);
            g2d.drawString(createAttributedString(s3, mainFont, fallbackFont).getIterator(), 20, 90);
            g2d.drawString(createAttributedString(s4, mainFont, fallbackFont).getIterator(), 20, 120);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(500, 900);
        }

    }

    /**
     * Receives each laid-out line instead of it being drawn: x, the baseline y, the line's box,
     * its metrics and the full text bounds.
     */
    public interface DeferredPainter {

        public void drawString(String str, int x, int y, Rectangle lineBounds,
                LineMetrics lineMetrics, Rectangle2D bounds);
    }

    /**
     * Opens a window with TestStringComponent, built on the event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            frame.add(new TestStringComponent());
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    public static Rectangle calculateNewLabelBounds(String newTitle, Font font,
            Rectangle oldLabelBounds, Rectangle shapeBounds) {

        // The wrap width is at least DEFAULT_LABEL_WIDTH, so a narrow old label can grow to 70
        // wide.
        Rectangle tmpBounds = new Rectangle(oldLabelBounds.x, oldLabelBounds.y,
                Math.max(oldLabelBounds.width, DEFAULT_LABEL_WIDTH),
                oldLabelBounds.height);

        // calculate dimension of the wrapped title laid out in a rectangle
        // at least DEFAULT_LABEL_WIDTH wide
        Dimension dim = calculateDimension(newTitle, tmpBounds, font, null,
                true);

        // enforce minimum size plus padding, then round up to even values
        dim.width = Math.max(dim.width, MIN_LABEL_WIDTH) + LABEL_PADDING;
        // Example: a wrapped width of 23 becomes max(23, 25) + 2 = 27, then 28.
        dim.height = Math.max(dim.height, MIN_LABEL_HEIGHT) + LABEL_PADDING;
        dim.height = dim.height % 2 == 0 ? dim.height : dim.height + 1;
        dim.width = dim.width % 2 == 0 ? dim.width : dim.width + 1;
        int dx = dim.width - oldLabelBounds.width;
        int dy = dim.height - oldLabelBounds.height;

        // The new bounds is easily calculated by taking the co-ordinates of
        // the oldLabelBounds and decreasing x and y by dx/2 and dy/2,
        // respectivly
        int x = oldLabelBounds.x - Math.round(dx / 2f);
        // Example: an old width of 40 and a new width of 60 give dx 20, so x moves 10 left and the
        // label stays centred on the old one. A shrinking label gives a negative dx and moves
        // right.
        int y = oldLabelBounds.y - Math.round(dy / 2f);
        Rectangle bounds = new Rectangle(x, y, dim.width, dim.height);
        // If the resized label overlaps the shape, it is pushed LABEL_GAP_TO_VERTEX pixels off the
        // side reported for the old label. Only the coordinate across that side changes, and the
        // other keeps the centred value.
        if (bounds.intersects(shapeBounds)) {
            // bounds intersects with shape, move the label outside of it
            switch (ShapeTools.side(shapeBounds, oldLabelBounds)) {
                case TOP:
                    bounds.y = shapeBounds.y - bounds.height - LABEL_GAP_TO_VERTEX;
                    break;
                case BOTTOM:
                    bounds.y = shapeBounds.y + shapeBounds.height
                            + LABEL_GAP_TO_VERTEX;
                    break;
                case LEFT:
                    bounds.x = shapeBounds.x - bounds.width
                            - LABEL_GAP_TO_VERTEX;
                    break;
                case RIGHT:
                    bounds.x = shapeBounds.x + shapeBounds.width
                            + LABEL_GAP_TO_VERTEX;
                    break;
                case CENTER:
                    bounds.x = Math.round(((float) shapeBounds.getCenterX())
                            - (bounds.width / 2f));
                    bounds.y = Math.round(((float) shapeBounds.getCenterY())
                            - (bounds.height / 2f));
                    break;
            }
        } else {
            // keep the old label's distance from the side of the shape
            switch (ShapeTools.side(shapeBounds, oldLabelBounds)) {
                case TOP:
                    // Example: a shape top at 100 and an old label bottom at 90 give a gap of 10,
                    // so the new label's bottom is again at 90 and a taller label grows away from
                    // the shape.
                    int distFromShapeTopToLabelBottom = shapeBounds.y - (oldLabelBounds.y + oldLabelBounds.height);
                    bounds.y = shapeBounds.y - distFromShapeTopToLabelBottom - bounds.height;
                    break;
                case BOTTOM:
                    int distFromShapeBottomToLabelTop = oldLabelBounds.y - (shapeBounds.y + shapeBounds.height);
                    bounds.y = (shapeBounds.y + shapeBounds.height) + distFromShapeBottomToLabelTop;
                    break;
                case LEFT:
                    int distFromShapeLeftToLabelRight = shapeBounds.x - (oldLabelBounds.x + oldLabelBounds.width);
                    bounds.x = shapeBounds.x - distFromShapeLeftToLabelRight - bounds.width;
                    break;
                case RIGHT:
                    int distFromShapeRightToLabelLeft = oldLabelBounds.x - (shapeBounds.x + shapeBounds.width);
                    bounds.x = (shapeBounds.x + shapeBounds.width) + distFromShapeRightToLabelLeft;
                    break;
                case CENTER: //should never reach this statement...
                    Logger.getLogger(TextPainter.class.getName()).log(Level.WARNING,"should never reach this statement. shapeBounds:{0}, bounds:{1}", new Object[]{shapeBounds, bounds});
                    bounds.x = Math.round(((float) shapeBounds.getCenterX())
                            - (bounds.width / 2f));
                    bounds.y = Math.round(((float) shapeBounds.getCenterY())
                            - (bounds.height / 2f));
                    break;
            }
        }
        return bounds;
    }

    /**
     * Create the layout but don't draw anything. Can be used to query rendering
     * information.
     *
     * @param g the graphics object used for measuring
     * @param bounds the bounds whose width the text is wrapped to
     * @param text the text to lay out
     * @param htree the hyphenation aid
     * @param hyphenate true if hyphenation should be used
     * @return the laid out lines
     */
    public static List<String> layoutText(Graphics g, Rectangle2D bounds,
            String text, HyphenationTree htree, boolean hyphenate) {
        List<String> lines = new ArrayList<>();

        // measure with LCD text antialiasing, restoring the old hints afterwards
        RenderingHints old = null;
        // Text is measured with LCD text antialiasing and a contrast of 120. The previous hints
        // are put back before returning.
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            old = g2.getRenderingHints(); 
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST,
                                120);
        }
        FontMetrics fm = getFontMetrics(g);
        double width = bounds.getWidth();
        List<String> words = split(text);
        int wordsOnLine = 0;
        StringBuilder buf = new StringBuilder();
        HyphenateFacade hyphenator = new HyphenateFacade(htree, words);
        // words grows inside the loop as hyphenation remainders are inserted, so the bound is read
        // again on every pass.
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            buf.append(word);
            wordsOnLine++;
            // Only the last word forces a flush here. A newline token separates words like a space
            // and does not break a line by itself.
            boolean lineBreak = (i == (words.size() - 1));
            // Spaces are separate tokens from split, so wordsOnLine counts them too, and a line
            // started after a break may begin with a space that clean trims away.
            Rectangle2D lineBounds = fm.getStringBounds(clean(buf.toString()), g);
            // Without hyphenation, a word that alone exceeds the width stays on its line and
            // overflows.
            if (lineBounds.getWidth() > width && hyphenate) {
                HyphenateFacade.HyphenatedWord h = hyphenator.hyphenate(word, 2, 2);
                if (h != null) {
                    boolean hyphenated = false;
                    // Take the whole word back out and try its split points from the highest index
                    // down. The first prefix that fits with a hyphen wins, and its remainder is
                    // inserted as the next word, so it is laid out on the following line.
                    buf.setLength(buf.length() - word.length());
                    for (int hyphIndex = h.length() - 1; hyphIndex >= 0; hyphIndex--) {
                        String pre = h.getPreHyphenText(hyphIndex);
                        buf.append(pre);
                        buf.append("-");
                        if (fm.stringWidth(buf.toString()) <= width) {
                            hyphenated = true;
                            words.add(i + 1, h.getPostHyphenText(hyphIndex));
                            break;
                        } else {
                            buf.setLength(buf.length() - pre.length() - 1);
                        }
                    }
                    if (!hyphenated) {
                        // No split point fits. A word alone on its line is still split at index 0,
                        // which leaves an overflowing line. Otherwise i-- retries the whole word
                        // on the next line, and only the earlier words are flushed now.
                        if (wordsOnLine == 1) {
                            buf.append(h.getPreHyphenText(0));
                            buf.append("-");
                            words.add(i + 1, h.getPostHyphenText(0));
                        } else {
                            i--;
                        }
                    }
                } else if (wordsOnLine > 1) {
                    buf.setLength(buf.length() - word.length());
                    i--;
                }
                lineBreak = true;
            }
            if (lineBreak) {
                String line = clean(buf.toString());
                // A trailing soft hyphen kept by clean marks a break inside a word and is shown as
                // a visible hyphen.
                line = line.replace("\u00AD", "-");
                // A line holding only whitespace, such as a single space before a word that was
                // pushed back, cleans to empty and is dropped, so the retry emits no blank line.
                if (!line.isEmpty()) {
                    lineBounds = fm.getStringBounds(line, g);
                    // An overflowing line widens the wrap width for all later lines of this text.
                    if (lineBounds.getWidth() > width) {
                        width = lineBounds.getWidth();
                    }
                    lines.add(line);
                }
                wordsOnLine = 0;
                buf.setLength(0);
            }
        }
        // Hints are restored only for Graphics2D, the only case where old was taken.
        if(g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHints(old);
        }
        return lines;
    }

    /**
     * Trims the string and removes all soft hyphens, keeping a trailing one
     * if the trimmed string ended with it.
     *
     * @param s the string to clean
     * @return the cleaned string
     */
    private static String clean(String s) {
        // Example: "  foo", soft hyphen, "bar", soft hyphen, " " becomes "foobar" followed by one
        // soft hyphen. A string made only of soft hyphens becomes empty.
        String ret = s.trim();
        if (!ret.isEmpty()) {
            boolean reinsert = (ret.charAt(ret.length() - 1) == '\u00AD');
            ret = ret.replaceAll("\u00AD", "");
            if (reinsert && !ret.isEmpty()) {
                ret += "\u00AD";
            }
        }
        return ret;
    }

    /**
     * Calculates the dimension of the label if it were to be rendered within
     * the specified bounds.
     *
     * @param text the text to render
     * @param bounds the bounds to use
     * @param font the font to use
     * @param htree the hyphenation tree to use
     * @param hyphenate true if hyphenation is desired
     * @return the dimension for the text
     */
    public static Dimension calculateDimension(String text, Rectangle bounds,
            Font font, HyphenationTree htree, boolean hyphenate) {
        Graphics2D g2;
        // Text is measured on a 1x1 image's graphics. The headless branch avoids the screen
        // device, which is unavailable without a display.
        if(GraphicsEnvironment.isHeadless()) {
            g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        } else {
            g2 = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(1, 1).createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);            
        }
        // The font must be set before layout, since every metric comes from g2's font.
        g2.setFont(font);
        try {
            return calculateDimension(g2,
                    layoutText(g2, bounds, text, htree, hyphenate));
        } finally {
            g2.dispose();
        }
    }

    /**
     * Width of the widest line and the sum of line heights, each truncated to int. An empty list
     * gives 0 by 0.
     */
    private static Dimension calculateDimension(Graphics g, List<String> lines) {
        double maxWidth = 0;
        double height = 0;
        FontMetrics fm = getFontMetrics(g);
        for (String line : lines) {
            Rectangle2D lineBounds = fm.getStringBounds(line, g);
            maxWidth = Math.max(maxWidth, lineBounds.getWidth());
            height += lineBounds.getHeight();
        }
        return new Dimension((int)maxWidth, (int)height);
    }

    /**
     * Metrics are taken under an identity transform, so a scale or zoom on g does not change
     * measured sizes. The original transform is put back before returning.
     */
    private static FontMetrics getFontMetrics(Graphics g) {
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            AffineTransform tf = g2.getTransform();
            if (!tf.isIdentity()) {
                g2.setTransform(new AffineTransform());
            }
            FontMetrics fm = g.getFontMetrics();
            g2.setTransform(tf);
            return fm;
        } else {
            return g.getFontMetrics();
        }
    }

    private static List<String> split(String text) {
        List<String> result = new ArrayList<>();
        // Delimiters come back as tokens. A hyphen or soft hyphen is attached to the token before
        // it so a line can break right after it, e.g. "self-aware text" gives "self-", "aware", "
        // ", "text". A leading hyphen becomes its own token, and spaces, tabs and newlines stay
        // separate tokens.
        StringTokenizer st = new StringTokenizer(text, " \u00AD-\t\n", true);
        List<StringBuilder> tokens = new ArrayList<>();
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            if ((nextToken.equals("-") || nextToken.equals("\u00AD"))
                    && tokens.size() > 0) {
                int last = tokens.size() - 1;
                tokens.get(last).append(nextToken);
            } else {
                tokens.add(new StringBuilder(nextToken));
            }
        }
        for (StringBuilder word : tokens) {
            if (word.length() == 0) {
                continue;
            } else {
                result.add(word.toString());
            }
        }
        return result;
    }
}

/*
 * Tests hyphenation dictionaries and text layout and painting. HyphenationManager imports zip
 * files of patterns and hands out hyphenation trees. TextPainter wraps and hyphenates text to fit
 * a box, places labels beside a shape and picks a fallback font per character. HTMLPainter paints
 * HTML and reports where its links are. The settings property is set once before any test, so the
 * manager's storage lands in the temporary folder, and the layout test measures its boxes with the
 * shared Graphics2D.
 */
package se.pelrabex.mt.tools.text;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.AttributedCharacterIterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.mt.tools.hyphenation.HyphenationTree;

public class TextPaintingTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Graphics2D g;

    @BeforeClass
    public static void settings() {
        // This is set before any test touches HyphenationManager, so imported dictionaries go
        // under the temporary folder; the import test checks its hyphenation subfolder there.
        System.setProperty("2c8.appdata.settings", tmp.getRoot().getAbsolutePath());
        g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        // The layout test sizes its boxes from this font, so the narrow box is exactly as wide as
        // "kaka-" in 12 point monospaced.
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    }

    /** A zip holding the shipped Swedish patterns under name, and a file that is not imported. */
    private static File zip(String name) throws Exception {
        // The pattern file is resolved against the working directory. Every zip carries the same
        // Swedish patterns, so "xx", "yy" and "de_CH" hyphenate just like "sv".
        File zip = File.createTempFile("dict-" + name, ".zip", tmp.getRoot());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("patterns/" + name + ".xml"));
            out.write(Files.readAllBytes(new File("hyphenation/sv.xml").toPath()));
            // This entry lies outside patterns/, and the import test expects it not to be copied
            // into storage.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("not a dictionary".getBytes());
        }
        return zip;
    }

    @Test
    public void dictionariesAreImportedListedAndUsed() throws Exception {
        HyphenationManager manager = HyphenationManager.instance();
        // A miss is remembered until an import clears it.
        assertNull(manager.getHyphenationTree("xx"));
        manager.importFile(zip("xx"));
        assertNotNull(manager.getHyphenationTree("xx"));
        // Folders written with backslashes are stripped too, so the file lands in storage.
        manager.importFile(zip("..\\..\\yy"));
        assertNotNull(manager.getHyphenationTree("yy"));
        manager.importFile(zip("sv"));
        // Dictionary names come back as locales, so "xx" is listed as new Locale("xx").
        assertTrue(manager.listDictionaries().containsAll(List.of(new Locale("sv"), new Locale("xx"))));
        assertFalse(new File(tmp.getRoot(), "hyphenation/readme.txt").exists());
        HyphenationTree tree = manager.getHyphenationTree("sv");
        // "kasta" breaks as kas-ta, and getPreHyphenText(0) is the text before the first break.
        assertEquals("kas", tree.hyphenate("kasta", 2, 2).getPreHyphenText(0));
        // A word with no allowed break gives null, not an empty result.
        assertNull(tree.hyphenate("kort", 2, 2));
        // Punctuation around the word stays in the pre and post texts.
        assertEquals("(ut", tree.hyphenate("(utveckling),", 2, 2).getPreHyphenText(0));
        // "(utveckling)," has a break after "(ut" and one before "ling),", so the second break's
        // post text keeps the trailing "),".
        assertEquals("ling),", tree.hyphenate("(utveckling),", 2, 2).getPostHyphenText(1));
        // Trees are cached, so a second lookup returns the same object.
        assertSame(tree, manager.getHyphenationTree("sv"));

        // An underscore splits the name into language and country, so de_CH gives Locale("de",
        // "CH"), while the bare "de" maps to Locale.GERMAN, which is Locale("de").
        manager.importFile(zip("de_CH"));
        assertTrue(manager.listDictionaries().contains(new Locale("de", "CH")));
        assertEquals(Locale.GERMAN, manager.getLocaleByDictionary("de"));
    }

    @Test
    public void longWordsAreHyphenatedToFitANarrowBox() throws Exception {
        HyphenationManager manager = HyphenationManager.instance();
        // The import is repeated so this test does not depend on the other test having run first.
        manager.importFile(zip("sv"));
        Rectangle narrow = new Rectangle(0, 0, g.getFontMetrics().stringWidth("kaka-"), 100);
        HyphenationTree tree = manager.getHyphenationTree("sv");
        // With hyphenation on, each line holds the longest piece plus hyphen that fits the
        // five-character width, so 12 letters become kaka-, kaka-, kaka. With it off, the word
        // stays whole on one line and overflows the box.
        assertEquals(List.of("kaka-", "kaka-", "kaka"), TextPainter.layoutText(g, narrow, "kakakakakaka", tree, true));
        assertEquals(List.of("kakakakakaka"), TextPainter.layoutText(g, narrow, "kakakakakaka", tree, false));
        // Without a tree, soft hyphens in the text give the break points.
        assertEquals(List.of("kaka-", "kaka-", "kaka"), TextPainter.layoutText(g, narrow, "kaka\u00ADkaka\u00ADkaka", null, true));
        Rectangle wide = new Rectangle(0, 0, g.getFontMetrics().stringWidth("ab cd"), 100);
        // Without break points inside words, lines wrap at spaces; "ab cd" just fits the width, so
        // "ef" moves to a second line.
        assertEquals(List.of("ab cd", "ef"), TextPainter.layoutText(g, wide, "ab cd ef", null, true));
    }

    @Test
    public void labelKeepsItsDistanceFromTheShape() {
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        Rectangle shape = new Rectangle(100, 100, 200, 100);
        // The label sits above the shape with its bottom at 80, 20 pixels over the shape's top at
        // 100. Its new bounds keep that bottom even though the longer text needs a different size.
        Rectangle above = TextPainter.calculateNewLabelBounds("A much longer title", font, new Rectangle(150, 60, 40, 20), shape);
        assertEquals(80, above.y + above.height);
        Rectangle overlapping = TextPainter.calculateNewLabelBounds("A long label text", font, new Rectangle(50, 140, 60, 20), shape);
        // This label's box runs from x 50 to 110 and lies within the shape's height, so it
        // overlaps the shape. It is moved so that its right edge ends LABEL_GAP_TO_VERTEX short of
        // the shape's left side at 100.
        assertEquals(shape.x - TextPainter.LABEL_GAP_TO_VERTEX, overlapping.x + overlapping.width);
    }

    @Test
    public void fallbackFontCoversWhatTheMainFontCannotShow() {
        Font main = new Font(Font.DIALOG, Font.PLAIN, 12);
        Font unicode = new Font(Font.SERIF, Font.PLAIN, 12);
        String text = "ab\uE000\uE001cd";
        AttributedCharacterIterator it = TextPainter.createAttributedString(text, main, unicode).getIterator();
        for (int i = 0; i < text.length(); i++) {
            it.setIndex(i);
            // Each index should carry the main font where that font can show the character and the
            // fallback font otherwise, so the expectation follows the fonts of the machine.
            assertEquals(main.canDisplay(text.charAt(i)) ? main : unicode, it.getAttribute(TextAttribute.FONT));
        }
    }

    @Test
    public void htmlIsPaintedWithItsAnchors() throws Exception {
        HTMLPainter painter = new HTMLPainter();
        String html = "<html><body>Read <a href=\"https://example.org\">the link</a> now</body></html>";
        Rectangle bounds = new Rectangle(10, 10, 300, 100);
        Map<Rectangle, String> anchors = painter.getAnchorPositions(html, bounds);
        assertEquals(1, anchors.size());
        Map.Entry<Rectangle, String> anchor = anchors.entrySet().iterator().next();
        assertEquals("https://example.org", anchor.getValue());
        // The anchor rectangle is in the same coordinates as bounds and must lie inside them.
        assertTrue(bounds.contains(anchor.getKey()));

        BufferedImage img = new BufferedImage(320, 120, BufferedImage.TYPE_INT_ARGB);
        painter.drawHTML(img.createGraphics(), bounds, html);
        // The image starts fully transparent, so any pixel with alpha above zero proves something
        // was drawn; the loops stop at the first one.
        boolean painted = false;
        for (int x = 0; x < 320 && !painted; x++) {
            for (int y = 0; y < 120 && !painted; y++) {
                painted = new Color(img.getRGB(x, y), true).getAlpha() > 0;
            }
        }
        assertTrue(painted);

        // A background thread and the event dispatch thread asking at the same time both get
        // their answer.
        BlockingQueue<Integer> sizes = new LinkedBlockingQueue<>();
        // The sleep on the event dispatch thread gives the background thread time to make its call
        // first, so both calls are in progress together.
        SwingUtilities.invokeLater(() -> {
            new Thread(() -> sizes.add(painter.getAnchorPositions(html, bounds).size())).start();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            sizes.add(painter.getAnchorPositions(html, bounds).size());
        });
        // poll gives null after 10 seconds, so a call that never returns fails the list comparison
        // instead of hanging the test.
        assertEquals(List.of(1, 1), List.of(sizes.poll(10, TimeUnit.SECONDS), sizes.poll(10, TimeUnit.SECONDS)));
    }
}

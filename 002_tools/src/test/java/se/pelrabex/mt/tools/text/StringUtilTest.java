package se.pelrabex.mt.tools.text;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void textHelpers() throws Exception {
        assertEquals("åäö\n", StringUtil.read(new ByteArrayInputStream("åäö".getBytes(StandardCharsets.UTF_8))));
        assertEquals("[x](Y)", StringUtil.replace("[a](B)", "\\[(\\w)\\]\\((\\w)\\)",
                (text, groups) -> "[" + (groups[0].equals("a") ? "x" : "?") + "](" + groups[1].replace("B", "Y") + ")"));
        assertArrayEquals(new String[]{"<A HREF=\"u\">t</a>", "u", "t"},
                StringUtil.findFirst("see <A HREF=\"u\">t</a>", StringUtil.REGEX_A_HREF));
        assertNull(StringUtil.findFirst("none", StringUtil.REGEX_A_HREF));
        assertEquals("foobar2", StringUtil.normalize("Foo-Bar 2"));
        assertEquals("My Enum Value", StringUtil.enumToString("MY__ENUM_VALUE"));
        assertEquals("a, null, 3", StringUtil.join(Arrays.asList("a", null, 3), ", "));
        assertEquals(3, StringUtil.levenshtein("kitten", "sitting"));
        assertEquals("x=1 y=%NOPE_X% z=" + System.getProperty("java.version"),
                StringUtil.substituteEnviromentVariables("x=%A% y=%NOPE_X% z=%java.version%", Map.of("A", "1")));
    }

    @Test
    public void htmlHelpers() {
        assertEquals("Hi there", StringUtil.removeTags("<p>Hi <b>there</b></p>"));
        assertEquals("<", StringUtil.decodeCharacterReferences("&#38;lt;"));
        assertEquals("$9.99 \\n", StringUtil.decodeCharacterReferences("&#36;9.99 &#92;n"));
        assertEquals("a <b>b</b><br>c<br>", StringUtil.reformatPaste("<html><body><p class=\"x\">a <B>b</B></p>c<br></body></html>"));
        assertEquals("<font face=\"Arial\" color=\"#ff0000\" size=\"2\">x</font> <font size=\"3\">y</font>",
                StringUtil.reformatHTMLForPublication("<html><head><title>t</title></head><body>"
                        + "<span style=\"font-family:Arial;color:#ff0000;font-size:10pt\">x</span> "
                        + "<font size=\"14pt\">y</font></body></html>"));
        assertEquals("x", StringUtil.reformatHTMLForPublication("<html><body bgcolor=\"white\">x</body></html>"));
        assertEquals("<font>z</font>", StringUtil.reformatHTMLFromOld("<span>z</span>"));
    }

    @Test
    public void dateHelpers() {
        Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7).getTime();
        assertEquals("2024-03-05 14:07", StringUtil.dateTime(date));
        assertEquals("2024-03-05T14:07:00", StringUtil.dateTimeXML(date));
        assertEquals("2024-03-05", StringUtil.date(date));
        assertEquals("14:07", StringUtil.time(date));
        assertEquals("-", StringUtil.date(null));
        assertEquals(date, StringUtil.parseDate("2024-03-05 14:07"));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(), StringUtil.parseDate("2024-03-05"));
        assertNull(StringUtil.parseDate("no date"));
    }

    @Test
    public void fileNameXmlAndUrlHelpers() throws Exception {
        assertTrue(StringUtil.isValidFileName("report 1.txt"));
        assertFalse(StringUtil.isValidFileName("a:b"));
        assertEquals("abcd", StringUtil.stripFileNameOfInvalidCharacters("a/b:c*?\"<>|\\d"));
        assertEquals("ab\uD83D\uDE00", StringUtil.stripInvalidXMLCharacters("a\u0001b\uFFFE\uD83D\uDE00"));
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("root")).appendChild(doc.createElement("bad")).setTextContent("x\u0002");
        assertThrows(RuntimeException.class, () -> StringUtil.validateXMLCharacters(doc.getDocumentElement()));
        assertEquals("a+b%26c%C3%A5", StringUtil.URLEncode("a b&cå"));
        assertEquals("a b&cå", StringUtil.URLDecode("a+b%26c%C3%A5"));
    }

    @Test
    public void measuringHelpers() {
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        int w = g.getFontMetrics().stringWidth("abc...");
        assertEquals("abc...", StringUtil.truncateStringByWidth(g, w, "abcdefgh"));
        assertEquals("abcdefgh", StringUtil.truncateStringByWidth(g, 1000, "abcdefgh"));
        assertEquals("...", StringUtil.truncateStringByWidth(g, 1, "abcdefgh"));
        assertTrue(StringUtil.stringHeight(g, "x") > 0);
    }

    @Test
    public void naturalOrderAndFontSizes() {
        List<String> items = Arrays.asList("item10", "item2", "Item1", "item1", "item02b");
        items.sort(new GenericAlphaNumComparator<String>(s -> s));
        assertEquals(List.of("Item1", "item1", "item2", "item02b", "item10"), items);

        assertEquals(14, HTMLFontSize.getClosestWindowsSize(15));
        assertEquals(3, HTMLFontSize.convertWindowsSizeToHTML(11));
        assertEquals(26, HTMLFontSize.convertHTMLSizeToWindowsSize(7));
        assertEquals(5, HTMLFontSize.convertBMSizeToHTML(12));
    }

    @Test
    public void prefixTreeMatchesAndFindsCommonPrefixes() {
        PrefixTree<String, Character> tree = new PrefixTree.Strings();
        Arrays.asList("complete", "computer2", "computer", "computation", "other").forEach(tree::add);
        assertEquals(List.of("computation", "computer", "computer2"), tree.match("compu"));
        assertEquals("comp", tree.longestCommon("co").get());
        assertFalse(tree.longestCommon("x").isPresent());
        tree.clear();
        assertEquals(List.of(), tree.match("c"));
    }
}

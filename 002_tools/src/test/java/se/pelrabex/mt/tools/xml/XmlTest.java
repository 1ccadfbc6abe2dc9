/*
 * Tests the XML helpers. BorderParser turns a stroke and a colour into text and parses that text
 * back. ExceptionXMLSerializer writes an exception, its cause and its suppressed exceptions as
 * nested XML. XMLUtils writes DOM documents and elements to text. Each test builds its input in
 * memory and checks the output text or the round-tripped objects.
 */
package se.pelrabex.mt.tools.xml;

import static org.junit.Assert.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class XmlTest {

    @Test
    public void borderTextRoundTrip() {
        // Every stroke field differs from its default, so the equality check after parsing covers
        // width, cap, join, miter limit, dash array and phase. The colour's alpha of 40 shows that
        // alpha survives the round trip.
        BasicStroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 10f, new float[]{4f, 2f}, 1f);
        Color color = new Color(10, 20, 30, 40);
        BorderParser parsed = new BorderParser(BorderParser.toString(stroke, color));
        assertEquals(color, parsed.getColor());
        assertEquals(stroke, parsed.getStroke());

        BorderParser plain = new BorderParser(BorderParser.toString(new BasicStroke(1f), null));
        assertNull(plain.getColor());
        // A solid stroke still has a null dash array after the round trip.
        assertNull(plain.getStroke().getDashArray());
        // The text holds the colour and the stroke separated by a colon; rgb=65280 is 0x00ff00,
        // pure green, and a "null" stroke part gives a null stroke.
        assertEquals(new Color(0x00ff00), new BorderParser("rgb=65280:null").getColor());
        assertNull(new BorderParser("null:null").getStroke());
    }

    @Test
    public void exceptionChainAsXml() {
        RuntimeException cause = new RuntimeException("root");
        IllegalStateException top = new IllegalStateException("top", cause);
        top.addSuppressed(new IllegalArgumentException("hidden"));
        String xml = ExceptionXMLSerializer.toString(top);
        assertTrue(xml.contains("class=\"java.lang.IllegalStateException\""));
        assertTrue(xml.contains("<message>top</message>"));
        // The suppressed exception and the cause are written as nested elements, each with a
        // circular-reference attribute and the class name.
        assertTrue(xml.contains("<supressed circular-reference=\"false\" class=\"java.lang.IllegalArgumentException\">"));
        assertTrue(xml.contains("<caused-by circular-reference=\"false\" class=\"java.lang.RuntimeException\"><message>root</message>"));
        // Stack frames are written with their method names, so the test method itself appears in
        // the output.
        assertTrue(xml.contains("method=\"exceptionChainAsXml\""));
    }

    @Test
    public void circularReferenceIsMarked() {
        IllegalStateException outer = new IllegalStateException("outer");
        // The suppressed exception's cause is outer itself, and the serializer writes that
        // caused-by element with circular-reference set to true.
        outer.addSuppressed(new IllegalStateException("close failed", outer));
        String xml = ExceptionXMLSerializer.toString(outer);
        assertTrue(xml.contains("<caused-by circular-reference=\"true\" class=\"java.lang.IllegalStateException\"><message>outer</message>"));
    }

    @Test
    public void writesDocumentsIndented() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("root")).appendChild(doc.createElement("child")).setTextContent("å & <");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLUtils.writeDOM(doc, out);
        String written = out.toString(StandardCharsets.UTF_8);
        assertTrue(written.contains("encoding=\"UTF-8\""));
        assertTrue(written.contains("\n"));
        // & and < in text content are escaped, while å is kept as it is because the output is
        // UTF-8.
        assertTrue(written.contains("<child>å &amp; &lt;</child>"));
        assertTrue(XMLUtils.toString(doc.getDocumentElement()).contains("<root>"));
    }
}

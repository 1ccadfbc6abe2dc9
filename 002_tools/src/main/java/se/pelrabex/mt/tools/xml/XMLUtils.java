package se.pelrabex.mt.tools.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Various utils for xml.
 *
 */
public class XMLUtils {
    
    /**
     * Writes an xml document into a stream in an indented way (with new lines).
     */
    public static void writeDOM(Document doc, OutputStream out) {
        try {
            TransformerFactory xf = TransformerFactory.newInstance();
            Transformer xformer = xf.newTransformer();
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // Indent width is left to the transformer implementation.
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            Result result = new StreamResult(out);
            Source source = new DOMSource(doc);
            xformer.transform(source, result);
        } catch (TransformerException ex) {
            // Checked transformer failures and the factory Error are both rethrown as an unchecked
            // RuntimeException.
            throw new RuntimeException(ex);
        } catch (TransformerFactoryConfigurationError ex) {
            throw new RuntimeException(ex);
        } finally {
            // out is closed even when the transform fails, so callers must not use it afterwards.
            // An IOException from close is rethrown as a RuntimeException.
            try {
                out.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Writes an xml node into a string in an indented way (with new lines).
     */
    public static String toString(Node node) {
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory xf = TransformerFactory.newInstance();
            Transformer xformer = xf.newTransformer();
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This only sets the declared encoding. The result is a Java string, so no bytes are
            // encoded.
            xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            Result result = new StreamResult(writer);
            Source source = new DOMSource(node);
            xformer.transform(source, result);
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        } catch (TransformerFactoryConfigurationError ex) {
            throw new RuntimeException(ex);
        }
        return writer.toString();
    }

    /**
     * Writes an xml node into a stream in an indented way (with new lines).
     */
    public static void writeDOM(Node doc, OutputStream out) {
        // Calls whose argument is typed as Document bind to the Document overload at compile time.
        // Both behave the same, including closing out.
        try {
            TransformerFactory xf = TransformerFactory.newInstance();
            Transformer xformer = xf.newTransformer();
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            Result result = new StreamResult(out);
            Source source = new DOMSource(doc);
            xformer.transform(source, result);
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        } catch (TransformerFactoryConfigurationError ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                out.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}

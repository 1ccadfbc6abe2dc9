/*
 * Turns a Throwable and the throwables linked to it into a DOM element tree, and through toString
 * into XML text. Each exception element holds its class, its message and its stack trace. Its
 * suppressed exceptions are nested inside it, and its cause chain is flattened into sibling
 * caused-by elements. One identity set per toXML call records each throwable already written, so a
 * repeat is marked circular instead of being expanded again.
 */
package se.pelrabex.mt.tools.xml;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Util for marshalling stack traces to xml.
 *
 */
public class ExceptionXMLSerializer {

    /**
     * xml marshalling for a <code>Throwable</code>.
     * @param t the throwable to marshal
     */
    public static String toString(Throwable t) {
        // Any failure while building or serializing the tree falls back to the printed stack
        // trace, wrapped in one exception element.
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = toXML(t, doc);
            doc.appendChild(element);
            StringWriter result = new StringWriter();
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.transform(new DOMSource(doc), new StreamResult(result));
            
            return result.toString();
        } catch (Throwable ex) {
            // Fall back to a plain stack trace wrapped in CDATA
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            return "<exception><![CDATA[" + sw.toString() + "]]></exception>";
        }
    }
    
    public static Element toXML(Throwable th, Document doc) {
        // The set is identity-based, so distinct throwables that compare equal are still both
        // written; it is fresh for each call.
        Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<>());
        return createXMLForException(doc, th, dejaVu, "exception", true);
    }
    
    private static Element createXMLForException(Document doc, Throwable throwable, Set<Throwable> dejaVu,
            String name, boolean checkCause) {
        Element exceptionElem = doc.createElement(name);
        exceptionElem.setAttribute("class", throwable.getClass().getName());
        exceptionElem.appendChild(createXMLForMessage(doc, throwable));
        // A repeat still gets its class and message, but its stack trace, suppressed list and
        // causes are not written, which ends any loop through suppressed or cause links.
        if (dejaVu.contains(throwable)) {
            // Circular reference detected
            exceptionElem.setAttribute("circular-reference", "true");
        } else {
            exceptionElem.setAttribute("circular-reference", "false");
            dejaVu.add(throwable);
            exceptionElem.appendChild(createXMLForStackTrace(doc, throwable));
            // Handle suppressed
            for (Throwable supressed : throwable.getSuppressed()) {
                // Suppressed throwables recurse with checkCause true, so each one lists its own
                // cause chain inside its element.
                exceptionElem.appendChild(createXMLForException(doc, supressed, dejaVu, "supressed", true));
            }
            if (checkCause) { // Avoid infinite recursion
                // Handle nested causes. Causes do not list their own causes again
                for (Throwable cause : getCauses(throwable)) {
                    // Causes come from the flattened list and recurse with checkCause false. For
                    // example, with X caused by Y caused by P, X gets caused-by children Y and P,
                    // and Y does not list P again.
                    exceptionElem.appendChild(createXMLForException(doc, cause, dejaVu, "caused-by", false));
                }
            }
        }
        return exceptionElem;
    }
    
    private static Element createXMLForMessage(Document doc, Throwable throwable) {
        Element messageElem = doc.createElement("message");
        messageElem.setTextContent(throwable.getMessage());
        return messageElem;
    }

    private static Element createXMLForStackTrace(Document doc, Throwable throwable) {
        Element stackTraceElem = doc.createElement("stack-trace");
        for (StackTraceElement ste : throwable.getStackTrace()) {
            Element steElem = doc.createElement("line");
            steElem.setAttribute("class", ste.getClassName());
            steElem.setAttribute("file", ste.getFileName());
            steElem.setAttribute("method", ste.getMethodName());
            // A stack trace element reports a negative number when the line is unknown, and that
            // number is written as it is.
            steElem.setAttribute("line", Integer.toString(ste.getLineNumber()));
            stackTraceElem.appendChild(steElem);
        }
        return stackTraceElem;
    }

    /**
     * Walks the chain down to the root cause, or until a cause comes round again. The list is
     * empty when there is no cause.
     */
    private static List<Throwable> getCauses(Throwable throwable) {
        List<Throwable> result = new ArrayList<>();
        Throwable current = throwable;
        
        // The walk stops at a null cause, at the starting throwable itself, or at a cause already
        // in the list by equals. For A caused by B caused by A, the result is just B.
        while ((current = getCause(current)) != null && current != throwable && !result.contains(current)) {
            result.add(current);
        }
        
        return result;
    }
    
    private static Throwable getCause(Throwable throwable) {
        // An InvocationTargetException is read through getTargetException to reach the exception
        // that the invoked method threw.
        if (throwable instanceof InvocationTargetException) {
            return ((InvocationTargetException) throwable).getTargetException();
        }
        return throwable.getCause();
    }

    public static void main(String[] args) throws Exception {
        // The sample yields an element for ex X holding a supressed element for ex T, which has
        // its own caused-by for ex U, followed by caused-by elements for ex Y and ex P.
        try {
            fa();
        } catch (Throwable t) {
            String str = toString(t);
            FileUtil.write(str, new File("c:/tmp/stacktrace.xml"));
            t.printStackTrace();
        }
    }
    
    private static void fa() {
        try {
            fb();
        } catch (Throwable t) {
            try {
                ff();
            } catch (Throwable toSupress) {
                // The exception from ff is attached to the ex X exception before ex X is rethrown.
                t.addSuppressed(toSupress);
            }
            throw t;
        }
    }
    
    private static void fb() {
        fc();
    }

    private static void fc() {
        try {
            fd();
        } catch (Throwable t) {
            throw new RuntimeException("ex X", t);
        }
    }
    
    private static void fd() {
        try {
            fe();
        } catch (Throwable t) {
            throw new RuntimeException("ex Y", t);
        }
    }
    
    private static void fe() {
        throw new RuntimeException("ex P");
    }

    private static void ff() {
        fg();
    }

    private static void fg() {
        try {
            fh();
        } catch (Throwable t) {
            throw new RuntimeException("ex T", t);
        }
    }

    private static void fh() {
        throw new RuntimeException("ex U (will be supressed)");
    }
}

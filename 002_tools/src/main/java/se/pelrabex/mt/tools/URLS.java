package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static utility methods for dealing with URLs.
 */
public class URLS {
    /**
     * Wrapper for "new URL(String)", that wraps a
     * MalformedURLException in a runtime exception.
     * @param s the string representation of the URL.
     * @return a new URL object.
     */
    public static URL createURL(String s) {
        try {
            return new URL(s);
        } catch (MalformedURLException ex) {
            // Callers get an unchecked exception instead of the checked one, and the
            // MalformedURLException stays attached as its cause.
            throw new RuntimeException(ex);
        }
    }

}

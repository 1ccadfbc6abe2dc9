/*
 * Checks that Version.valueOf reads and prints versions, orders them, and treats "RC 2" and "RC2"
 * as equal, and that URLS.createURL wraps MalformedURLException in a RuntimeException.
 */
package se.pelrabex.mt.tools;

import static org.junit.Assert.*;

import java.net.MalformedURLException;

import org.junit.Test;

public class VersionTest {

    private static int compare(String a, String b) {
        // signum lets the assertions expect -1, 0 or 1 whatever size compareTo returns.
        return Integer.signum(Version.valueOf(a).compareTo(Version.valueOf(b)));
    }

    @Test
    public void parsesAndPrintsVersions() {
        Version v = Version.valueOf("2.1 Lite BETA 3");
        assertEquals(2, v.getMajor());
        assertEquals(1, v.getMinor());
        assertTrue(v.isLite() && v.isBeta() && !v.isRc());
        assertEquals(3, v.getBetaNumber());
        assertEquals("2.1 Lite BETA 3", v.toString());
        // RC is printed without the space, while BETA keeps it, as above.
        assertEquals("1.0 RC2", Version.valueOf("1.0 RC 2").toString());
        assertNull(Version.valueOf("one"));
    }

    @Test
    public void ordersLiteBetaRcAndParts() {
        // Lite sorts below a full version even with a higher number; more parts sort later, and
        // parts compare as numbers, so 2 is below 10.
        assertEquals(-1, compare("9.9 Lite", "1.0"));
        assertEquals(-1, compare("1.0", "1.0.0"));
        assertEquals(-1, compare("1.2", "1.10"));
        assertEquals(-1, compare("1.0 BETA 2", "1.0 RC1"));
        assertEquals(-1, compare("1.0 RC1", "1.0"));
        assertEquals(1, compare("1.0 BETA 3", "1.0 BETA 2"));
        assertEquals(0, compare("1.0 RC 2", "1.0 RC2"));
        assertEquals(Version.valueOf("1.0 RC1"), Version.valueOf("1.0 RC 1"));
    }

    @Test
    public void createURLWrapsTheCheckedException() {
        assertEquals("example.org", URLS.createURL("http://example.org/a").getHost());
        RuntimeException ex = assertThrows(RuntimeException.class, () -> URLS.createURL("no scheme"));
        assertTrue(ex.getCause() instanceof MalformedURLException);
    }
}

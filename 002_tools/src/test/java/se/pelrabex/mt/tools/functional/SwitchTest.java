/*
 * Checks that Switch picks a case by value, including null, and what happens when no case matches.
 */
package se.pelrabex.mt.tools.functional;

import static org.junit.Assert.*;

import org.junit.Test;

public class SwitchTest {

    private static String kind(Object o) throws Switch.NoMatchException {
        return Switch.on(o).caseIsNull("null")
                .caseIs(Number.class, n -> "number")
                .caseIs(Integer.class, i -> "int " + i)
                .caseIs(Object.class, x -> "object")
                .get();
    }

    @Test
    public void picksTheMostSpecificCase() throws Exception {
        // Integer wins over the earlier Number case, so the most specific type is chosen rather
        // than the first listed; 2.5 is only a Number, and a String only an Object.
        assertEquals("int 5", kind(5));
        assertEquals("number", kind(2.5));
        assertEquals("object", kind("s"));
        assertEquals("null", kind(null));
    }

    @Test
    public void noMatchFallsBackOrThrows() {
        assertEquals("default", Switch.on("s").caseIsNull("null").caseIs(Integer.class, i -> "int").getDefault("default"));
        assertThrows(Switch.NoMatchException.class, () -> Switch.on("s").caseIsNull("n").caseIs(Integer.class, i -> "i").get());
        // Given a supplier, caseIsNull throws the supplied exception when the value is null.
        assertThrows(IllegalStateException.class,
                () -> Switch.on(null).caseIsNull(IllegalStateException::new, String.class).get());
        StringBuilder ran = new StringBuilder();
        Switch.on(3L).caseIsNull().caseIs(Long.class, l -> ran.append("long")).runOrElse(x -> ran.append("else"));
        assertEquals("long", ran.toString());
    }
}

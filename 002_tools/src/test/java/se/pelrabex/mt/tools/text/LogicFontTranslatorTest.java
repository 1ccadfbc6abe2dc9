/*
 * Tests that the logical-font translator reads its mapping from fontconfig.properties under
 * java.home/lib. A temporary lib folder gets a config with a comment line, a plain and a bold
 * serif entry, and a line with two equals signs. The translator is built while java.home points at
 * that folder, and then logical and physical fonts are checked against it.
 */
package se.pelrabex.mt.tools.text;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogicFontTranslatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logicalFontsAreTranslatedFromFontconfig() throws Exception {
        File lib = tmp.newFolder("lib");
        Files.writeString(new File(lib, "fontconfig.properties").toPath(),
                "# test config\nserif.plain.latin-1=Liberation Serif\nserif.bold.latin-1=Liberation Sans\nbad=a=b\n");
        // Fonts are set up before java.home is pointed at the written config for the translator.
        String family = new Font("Liberation Serif", Font.PLAIN, 10).getFamily();
        String home = System.getProperty("java.home");
        LogicFontTranslator translator;
        // java.home is a process-wide property, so it is put back in finally even when the
        // constructor throws, and later tests still see the real JDK folder.
        System.setProperty("java.home", tmp.getRoot().getAbsolutePath());
        try {
            translator = new LogicFontTranslator();
        } finally {
            System.setProperty("java.home", home);
        }
        Font serif = new Font(Font.SERIF, Font.PLAIN, 12);
        assertTrue(translator.isLogicFont(serif));
        // The expected name comes from the JDK's own Font lookup, so the check does not depend on
        // which fonts are installed on the machine.
        assertEquals(family, translator.getActualFamily(serif, "abc"));
        // Monospaced has no entry in the written config, so the translator finds no family and
        // gives null.
        assertNull(translator.getActualFamily(new Font(Font.MONOSPACED, Font.PLAIN, 12), "abc"));
        // Only the first installed family that is not a logical font is tried; if every name is
        // logical, the throw is never checked.
        for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            Font physical = new Font(name, Font.PLAIN, 12);
            if (!translator.isLogicFont(physical)) {
                assertThrows(IllegalArgumentException.class, () -> translator.getActualFamily(physical, "a"));
                break;
            }
        }
    }
}

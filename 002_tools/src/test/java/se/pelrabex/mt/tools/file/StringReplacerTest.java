/*
 * Checks that StringReplacer applies its entries in the order added, to a string and to a file.
 */
package se.pelrabex.mt.tools.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringReplacerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void replacesInOrderInStringsAndFiles() throws Exception {
        StringReplacer replacer = new StringReplacer();
        replacer.addEntry(new StringReplacer.AbstractReplacer("<b>(.*?)</b>") {
            @Override
            public String replace(String orig, String[] groups) {
                return "*" + groups[0] + "*";
            }
        });
        replacer.addEntry(new StringReplacer.AbstractReplacer("\\*(\\w+)\\*") {
            @Override
            public String replace(String orig, String[] groups) {
                return groups[0].toUpperCase();
            }
        });
        // "<B>" still matches the first entry, the second entry uppercases the starred word, and
        // "$1" comes through literally rather than as a group reference.
        assertEquals("a BOLD and $1 text", replacer.replace("a <B>bold</b> and $1 text"));

        File in = tmp.newFile("in.txt");
        File out = new File(tmp.getRoot(), "out.txt");
        Files.writeString(in.toPath(), "<b>one</b>\n<b>two\nlines</b>");
        replacer.replace(in, out);
        // The first entry matched across the line break but the second did not, since \w excludes
        // a newline, and the output ends with a newline the input lacked.
        assertEquals("ONE\n*two\nlines*\n", Files.readString(out.toPath()));
    }
}

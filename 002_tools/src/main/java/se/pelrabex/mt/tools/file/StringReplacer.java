/*
 * Applies an ordered list of regex-based replacers to a string or to the text of a file.
 * replace(String) passes the output of each entry on to the next, so entry order matters. Each
 * pass walks every match of the entry's pattern and splices in whatever getReplacement returns.
 * AbstractReplacer compiles its pattern case-insensitive with DOTALL and hands subclasses the
 * whole match plus its capture groups. The file variants read lines, join them with \n, run the
 * same chain and write the result encoded as UTF-8.
 */
package se.pelrabex.mt.tools.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringReplacer {

	public static interface IReplacer {
		
		Pattern getPattern();
		
		String getReplacement(Matcher m);

	}
	
	public static abstract class AbstractReplacer implements IReplacer {

		private Pattern pattern;

		public AbstractReplacer(String pattern) {
			this.pattern = Pattern.compile(pattern,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		public abstract String replace(String orig, String[] groups);
		
		
		@Override
		public Pattern getPattern() {
			return pattern;
		}
		
		/**
		 * Copies groups 1..groupCount into a zero-based array, so groups[0] is capture group 1,
		 * and passes the whole match (group 0) separately; a group that took no part in the match
		 * arrives as null.
		 */
		@Override
		public String getReplacement(Matcher m) {
			int count = m.groupCount();
			String[] groups = new String[count];
			for (int i = 0; i < count; i++) {
				groups[i] = m.group(i + 1);
			}
			return replace(m.group(), groups);
		}

	}
	
	private List<IReplacer> entries = new ArrayList<>();
	
	public void addEntry(IReplacer entry) {
		entries.add(entry);
	}
	
	public void removeEntry(IReplacer entry) {
		entries.remove(entry);
	}
	
	public String replace(String s) {
		String tmp = s;
		for (IReplacer entry : entries) {
			tmp = replace(tmp, entry);
		}
		return tmp;
	}
	
	/**
	 * Reads the file using the Java default charset.
	 */
	public String replace(File in) throws IOException {
		return replace(readFile(in));
	}
	
	public void replace(File in, File out) throws IOException {
		writeFile(out, replace(in));
	}
	
	private String replace(String s, IReplacer entry) {
		return replaceAll(s, entry);
	}

	private String replaceAll(String s, IReplacer entry) {
		StringBuffer result = new StringBuffer();
		Pattern p = entry.getPattern();
		Matcher m = p.matcher(s);
		int lastEnd = 0;
		while (m.find()) {
			result.append(s.substring(lastEnd, m.start()));
			// Starts as the matched text, so a replacer that throws leaves the match unchanged;
			// the error is only logged.
			String replaced = m.group();
			
			try {
				replaced = entry.getReplacement(m);
			} catch (Throwable ex) {
				Logger.getLogger(StringReplacer.class.getName()).log(
						Level.SEVERE, null, ex);
			}
			
			// A null replacement deletes the match, while the text between matches is still kept.
			if (replaced != null) {
				result.append(replaced);
			}
			lastEnd = m.end();
		}
		// Appends the tail after the last match; with no matches this is the whole input.
		result.append(s.substring(lastEnd, s.length()));
		return result.toString();
	}
	
	private String replaceLine(String s, IReplacer entry) {
		StringBuilder result = new StringBuilder();
		Pattern p = entry.getPattern();
		
		for (String line : s.split("\n")) {
			Matcher m = p.matcher(line);
			if (m.matches()) {
				throw new RuntimeException("not implemented");
			}
		}
		
		return result.toString();
	}
	
	private static String readFile(File f) throws IOException {
		// readLine strips each terminator, so CRLF text comes back with plain \n and the result
		// ends with \n even if the file did not.
		String nl = "\n";
		
		StringBuilder result = new StringBuilder();
		BufferedReader br = new BufferedReader(
				new FileReader(f));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				result.append(line);
				result.append(nl);
			}
		} finally {
			br.close();
		}
		return result.toString();
	}
	
	private static void writeFile(File f, String s) throws IOException {
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(f), "UTF-8"));
		try {
			w.write(s);
		} finally {
			w.close();
		}
	}
	
}

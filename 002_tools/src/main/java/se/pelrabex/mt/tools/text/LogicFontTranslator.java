package se.pelrabex.mt.tools.text;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to translate logical AWT fonts into a concrete font which can
 * display all characters used in a given string.
 * If the provided font is not a logical AWT font, an IllegalArgumentException is thrown.
 * If there are no available font that can display the entire string null is returned.
 * In the current implementation the first available font is always returned if more than one is available.
 * Obviously the implementation relies upon the structure and content of fontconfig.properties.
 */
public class LogicFontTranslator {
	
	private static final String LOGIC_NAME_SERIF = "serif";
	private static final String LOGIC_NAME_SANSSERIF = "sansserif";
	private static final String LOGIC_NAME_MONOSPACED = "monospaced";
	private static final String LOGIC_NAME_DIALOG = "dialog";
	private static final String LOGIC_NAME_DIALOGINPUT = "dialoginput";
	
	/**
	 * Combined style value used as the fourth lookup style.
	 */
	private static final int BOLD_ITALIC = Font.BOLD | Font.ITALIC;
	
	private static final Set<String> ALL_LOGIC_NAMES = new HashSet<String>(
			Arrays.asList(LOGIC_NAME_SERIF,
	                      LOGIC_NAME_SANSSERIF,
	                      LOGIC_NAME_MONOSPACED,
	                      LOGIC_NAME_DIALOG,
	                      LOGIC_NAME_DIALOGINPUT));
	
	private static final int[] STYLES = new int[] { Font.PLAIN, Font.BOLD, Font.ITALIC, BOLD_ITALIC };
	
	/** Key: face, value: fonts */
	private static Map<String, List<Font>> FACE_FONTS = null;
	
	public LogicFontTranslator() throws IOException {
		if (FACE_FONTS == null) {
			try {
				init();
			} catch (IOException ex) {
				// Loading is tried again by the next translator instead of leaving an empty map.
				FACE_FONTS = null;
				throw ex;
			}
		}
	}
	
	public boolean isLogicFont(Font font) {
		// Lowercased, so "SansSerif" and "sansserif" both match.
		String family = font.getFamily().toLowerCase();
		return ALL_LOGIC_NAMES.contains(family);
	}

	public String getActualFamily(Font font, String text) {
		if (!isLogicFont(font)) {
			throw new IllegalArgumentException("Font is not logical: " +
					font.getFamily());
		}
		
		List<Font> possibleFonts = FACE_FONTS.get(getFontFace(font));
		// The list is missing when font config loading was suppressed or the file has no entries
		// for this face; the method then returns null.
		if (possibleFonts != null) {
			for (Font f : possibleFonts) {
				if (canDisplay(f, text)) {
					return f.getFamily();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Checks each UTF-16 char on its own, not each code point. An empty string gives true, so the
	 * first candidate font is chosen.
	 */
	private static boolean canDisplay(Font font, String str) {
		CharacterIterator it = new StringCharacterIterator(str);
		while (it.current() != CharacterIterator.DONE) {
			if (!font.canDisplay(it.current())) {
				return false;
			}
			it.next();
		}
		return true;
	}
	
	private static synchronized void init() throws IOException {
		// Assigned before any early return, so init does not run again after it is suppressed.
		FACE_FONTS = new HashMap<>();
		
		File javaHome = new File(System.getProperty("java.home"));
		File javaLib = new File(javaHome, "lib");
		File fontconfig = new File(javaLib, "fontconfig.properties");
		if (!fontconfig.exists() && !Boolean.parseBoolean(System.getProperty("supressFontConfig"))) {
			throw new FileNotFoundException("Could not find fontconfig.properties");
		}
		
		// When suppression is set, the file is not read even if it exists, so every lookup returns
		// null.
		if (Boolean.parseBoolean(System.getProperty("supressFontConfig"))) {
			Logger.getLogger(LogicFontTranslator.class.getName()).log(Level.WARNING, "Font config file not found but being ignored.");
			return;
		}
		
		LinkedHashMap<String, String> properties = null;
		InputStream input = new FileInputStream(fontconfig);
		try {
			properties = loadProperties(input);
		} finally {
			input.close();
		}
		
		for (String logicName : ALL_LOGIC_NAMES) {
			for (int style : STYLES) {
				String fontFace = String.format("%s.%s",
						logicName, getStyle(style));
				
				// Keys are matched by prefix up to a dot, so entries such as "serif.plain.latin-1"
				// all add candidates to "serif.plain", and "serif.bolditalic" adds none to
				// "serif.bold".
				for (String key : properties.keySet()) {
					if (key.equals(fontFace) || key.startsWith(fontFace + ".")) {
						List<Font> fonts = FACE_FONTS.get(fontFace);
						if (fonts == null) {
							fonts = new ArrayList<>();
							FACE_FONTS.put(fontFace, fonts);
						}
						// Only canDisplay uses these fonts, so the size 10 does not affect the
						// result.
						fonts.add(new Font(properties.get(key), style, 10));
					}
				}
			}
		}
	}
	
	private static String getFontFace(Font font) {
		return String.format("%s.%s",
				font.getFamily().toLowerCase(),
				getStyle(font.getStyle()));
	}
	
	private static String getStyle(int style) {
		switch (style) {
			case Font.PLAIN:
				return "plain";
			case Font.BOLD:
				return "bold";
			case Font.ITALIC:
				return "italic";
			case BOLD_ITALIC:
				return "bolditalic";
			default:
				throw new IllegalStateException("Unknown style: " + style);
		}
	}

	/**
	 * This is a minimal line parser, not java.util.Properties. It uses the platform charset and
	 * handles no escapes or continuation lines. Lines with an empty value or more than one "=" are
	 * skipped. A repeated key keeps its first position but takes the later value.
	 */
	private static LinkedHashMap<String, String> loadProperties(InputStream input) throws IOException {
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (!line.startsWith("#") && line.indexOf("=") != -1) {
				String[] kv = line.split("=");
				if (kv.length == 2) {
					result.put(kv[0], kv[1]);
				}
			}
		}
		return result;
	}
	
}

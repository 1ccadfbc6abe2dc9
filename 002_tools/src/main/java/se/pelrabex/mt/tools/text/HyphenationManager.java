/*
 * Stores hyphenation dictionaries as files in one settings directory and hands out hyphenation
 * trees loaded from it. A single lazily created manager fixes the directory. importFile unpacks
 * dictionary archives into it. listDictionaries turns the stored .xml names back into locales.
 * getHyphenationTree delegates loading to Hyphenator, passing a resolver that opens files relative
 * to the directory.
 */
package se.pelrabex.mt.tools.text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import se.pelrabex.mt.tools.hyphenation.HyphenationTree;
import se.pelrabex.mt.tools.hyphenation.HyphenationTreeResolver;
import se.pelrabex.mt.tools.hyphenation.Hyphenator;

public class HyphenationManager {
	/**
	 * Created on the first call to instance() and reused afterwards; the check-then-create is not
	 * synchronized.
	 */
	private static HyphenationManager instance;
	
	private File storage;
	/**
	 * Static and created only once, so the resolver stays bound to the storage directory of the
	 * first manager built.
	 */
	private static HyphenationTreeResolver resolver;
	
	private HyphenationManager() {
		// The directory is a "hyphenation" folder under the path named by a system property; if
		// the property is unset, the path starts with "null".
		storage = new File(System.getProperty("2c8.appdata.settings") + "/hyphenation");
		if (resolver == null) {
			resolver = new Resolver();
		}
		
		if (!storage.exists()) {
			// mkdir creates only the last folder, so construction fails with a RuntimeException
			// when the parent directory does not exist either.
			if (!storage.mkdir()) {
				throw new RuntimeException("Could not find or create directory " + storage.getAbsolutePath());
			}
		}
	}
	
	public static HyphenationManager instance() {
		if (instance == null) {
			instance = new HyphenationManager();
		}
		return instance;
	}
	
	public List<Locale> listDictionaries() {
		List<Locale> locales = new ArrayList<Locale>();
		// The file's base name is read as a locale key, e.g. "sv.xml" gives "sv" and "en_GB.xml"
		// gives "en_GB".
		for (File file : storage.listFiles()) {
			if (file.isFile() && file.getName().endsWith(".xml")) {
				String name = file.getName();
				String lang = name.substring(0, name.lastIndexOf(".xml"));
								
				Locale locale = getLocaleByDictionary(lang);
				locales.add(locale);
			}
		}
		return locales;
	}
	
	public Locale getLocaleByDictionary(String hyphDict) {
	    Locale locale = null;
		// Splits at the first underscore only: "en_GB" gives language "en" and country "GB",
		// "de_CH_x" gives country "CH_x", and a key with no underscore becomes a language-only
		// locale.
		if (hyphDict.contains("_")) {
			locale = new Locale(hyphDict.substring(0, hyphDict.indexOf("_")), 
					hyphDict.substring(1 + hyphDict.indexOf("_")));
		} else {
			locale = new Locale(hyphDict);
		}
		return locale;
	}
		
	public void importFile(File file) throws IOException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
	
		storage.mkdirs();
		
		ZipInputStream zip = new ZipInputStream(
			new BufferedInputStream(
				new FileInputStream(file)));
		try {
			byte[] buffer = new byte[512];
			ZipEntry entry = null;
			while ((entry = zip.getNextEntry()) != null) {
				// Only .xml and .dtd entries are extracted. Folder paths, with either separator,
				// are stripped, so all files land directly in storage, and a later entry with the
				// same base name overwrites an earlier one.
				if (entry.getName().endsWith(".xml") || 
					entry.getName().endsWith(".dtd")) {
					String name = entry.getName();
					if (name.contains("/") || name.contains("\\")) {
						name = name.substring(Math.max(name.lastIndexOf("/"), name.lastIndexOf("\\")) + 1);
					}
					
					int read = 0;
					File target = new File(storage, name);
					
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
					try {
						// read returns -1 at the end of the current entry, which ends the copy
						// before getNextEntry moves on.
						while ((read = zip.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
					} finally {
						if (out != null) {
							out.close();	
						}
					}
				}
			}
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
		
		// Clear misses, possible not missing anymore
		Hyphenator.getHyphenationTreeCache().clearMissing();
	}
	
	public HyphenationTree getHyphenationTree(String key) {
		if (storage == null) {
			throw new RuntimeException("HyphenationManager is not initialized (call init())");
		}
		// The second argument is passed as null, so the tree is found through the key and the
		// resolver alone.
		return Hyphenator.getHyphenationTree(key, null, resolver);
	}
	
	/**
	 * Non-static, so each resolved href is a file inside this manager's storage directory.
	 */
	private class Resolver implements HyphenationTreeResolver {
		@Override
		public Source resolve(String href) {
			return new StreamSource(new File(storage, href));
		}
	}
}

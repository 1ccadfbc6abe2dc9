package se.pelrabex.mt.tools.graphics;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads font rendering hints from the desktop, falling back to a fixed set when the desktop
 * supplies none.
 */
public class MTRenderingHints {
	/**
	 * Returns the font rendering hints provided by the desktop. Since these vary between platforms they are read
	 * through the toolkit's desktop properties.
	 * <p>
	 * If the hints cannot be read a default set of hints is returned.
	 */
	@SuppressWarnings("unchecked")
	public static RenderingHints getDesktopRenderingHints() {
		Object propertyValue = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		// A RenderingHints value is returned as is, so callers get the toolkit's own instance.
		if (propertyValue instanceof RenderingHints) {
			return (RenderingHints) propertyValue;
		} else if (propertyValue instanceof Map) {
			// Creates a new instance so the shared desktop property is never handed out for modification
			return new RenderingHints((Map<RenderingHints.Key, Object>) propertyValue);
		} else {
			// Fall back on some default hints that at least will look half decent
			Map<RenderingHints.Key, Object> newHints = new HashMap<>();
			newHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			// LCD contrast accepts values from 100 to 250; 120 sits near the low end of that
			// range.
			newHints.put(RenderingHints.KEY_TEXT_LCD_CONTRAST, 120);
			
			return new RenderingHints(newHints);
		}
	}	
}

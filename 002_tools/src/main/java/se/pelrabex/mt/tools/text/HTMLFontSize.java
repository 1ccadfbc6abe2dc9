/*
 * Maps between HTML size indices 0 to 7 and a fixed set of point sizes. An index is looked up
 * directly in a table, while a point size is first snapped to the nearest listed size and then
 * turned back into the first index that holds it.
 */
package se.pelrabex.mt.tools.text;

public class HTMLFontSize {
	public static Integer[] getWinSizes() {
		return new Integer[] {8, 10, 11, 14, 16, 20, 26};
	}
	
	public static int getClosestWindowsSize(int size) {
		// Ties keep the earlier, smaller size because the test below is strict: 9 is 1 away from
		// both 8 and 10 and yields 8.
		int found = 4;
		int dist = Integer.MAX_VALUE;
		
		for (int s : getWinSizes()) {
			if (Math.abs(size - s) < dist) {
				found = s;
				dist = Math.abs(size - s);
			}
		}
		
		return found;
	}
	
	static int[] html2win = { 8, 8, 10, 11, 14, 16, 20, 26 };
	
	public static int convertHTMLSizeToWindowsSize(int html) {
		return html2win[html];
	}
	
	public static int convertWindowsSizeToHTML(int windows) {
		int closest = getClosestWindowsSize(windows);
		for (int i = 0; i < html2win.length; i++) {
			if (html2win[i] == closest) {
				// The first match wins, so 8 maps to index 0 and never to 1.
				return i;
			}
		}
		return 4;
	}


    public static int convertBMSizeToHTML(int bm) {
        return convertWindowsSizeToHTML(convertBMSizeToWindows(bm));
    }
    
    private static int convertBMSizeToWindows(int bm) {
        switch (bm) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: return 10;
            case 9:
            case 10: return 11;
            case 11: return 14;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: return 16;
            case 17:
            case 18:
            case 19:
            case 20: return 20;
        }
        return 26;
    }
}

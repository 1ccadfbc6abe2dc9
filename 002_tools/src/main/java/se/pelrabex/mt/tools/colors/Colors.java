package se.pelrabex.mt.tools.colors;

import java.awt.Color;

/**
 * Colour helpers: hex text for storing colours, and derived colours.
 */
public class Colors {

    /**
     * Gives the colour as "#aarrggbb", e.g. "#ff0000ff" for opaque blue.
     */
    public static String toHexString(Color color) {
        return String.format("#%08x", color.getRGB());
    }

    /**
     * Reads "#aarrggbb", or "#rrggbb" as an opaque colour; the "#" may be left out.
     */
    public static Color fromHexString(String hex) {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        int argb = (int) Long.parseLong(digits, 16);
        return digits.length() <= 6 ? new Color(argb) : new Color(argb, true);
    }

    public static class FX {

        /**
         * Derives a darker colour from base: 0 gives base itself, 1 gives black. Hue, saturation
         * and alpha are kept.
         */
        public static Color deriveColor(Color base, float amount) {
            float[] hsb = Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);
            float brightness = hsb[2] * (1f - Math.max(0f, Math.min(1f, amount)));
            int rgb = Color.HSBtoRGB(hsb[0], hsb[1], brightness);
            return new Color((base.getAlpha() << 24) | (rgb & 0xffffff), true);
        }
    }
}

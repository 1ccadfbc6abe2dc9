/*
 * Converts a border, made of a BasicStroke and a Color, to and from one colon-separated string.
 * The static toString writes the fields in a fixed order, and the constructor reads them back in
 * that same order into two final fields that the getters return. Either half may be the literal
 * null.
 */
package se.pelrabex.mt.tools.xml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.tools.colors.Colors;

/**
 * Parsing class for border
 *
 */
public class BorderParser
{

    private final BasicStroke stroke;
    private final Color color;

    /**
     * Create a marshallable string for a stroke and a color (border)
     */
    public static String toString(BasicStroke stroke, Color color)
    {
        // The layout is color:width:cap:join:miterLimit:dashPhase:dashes. For width 2, cap and
        // join 0, miter 10, phase 0 and dashes {5, 3}, the stroke part reads
        // 2.0:0:0:10.0:0.0:5.0,3.0.
        StringBuilder sb = new StringBuilder();
        sb.append(color == null ? "null" : Colors.toHexString(color)).append(":");
        if (stroke == null) {
            sb.append("null");
        } else {
            sb.append(stroke.getLineWidth()).append(":");
            sb.append(stroke.getEndCap()).append(":");
            sb.append(stroke.getLineJoin()).append(":");
            sb.append(stroke.getMiterLimit()).append(":");
            // The colon after the phase is written even when there is no dash array, so such a
            // stroke ends in a colon.
            sb.append(stroke.getDashPhase()).append(":");
            float[] dash = stroke.getDashArray();
            if (dash != null) {
                for (int i = 0; i < dash.length; i++) {
                    sb.append(dash[i]);
                    if (i < dash.length-1) {
                        sb.append(",");
                    }
                }
            }
        }
        return sb.toString();
    }

    public BorderParser(String s)
    {
        if (s == null) {
            throw new IllegalArgumentException("string can not be null");
        }
        // split drops trailing empty strings, so a string that ends in the phase and a colon
        // leaves no dash part, and the dash array stays null. Too few parts throw
        // ArrayIndexOutOfBoundsException.
        String[] parts = s.split(":");
        int idx = 0;
        String colorString = parts[idx++];
        if (colorString.equals("null")) {
            this.color = null;
        } else {
            // Besides the form toString writes, this also reads a decimal packed integer after an
            // rgb= prefix; new Color(int) ignores any alpha bits.
            if (colorString.startsWith("rgb=")) {
                this.color = new Color(Integer.parseInt(colorString.substring("rgb=".length())));
            } else {
                this.color = Colors.fromHexString(colorString);
            }
        }
        String next = parts[idx++];
        if (next.equals("null")) {
            this.stroke = null;
        } else {
            float lineWidth = Float.parseFloat(next);
            int endCap = Integer.parseInt(parts[idx++]);
            int lineJoin = Integer.parseInt(parts[idx++]);
            float miterLimit = Float.parseFloat(parts[idx++]);
            float dashPhase = Float.parseFloat(parts[idx++]);
            float[] dash = null;
            if (idx < parts.length) {
                // There are dash values
                List<Float> dashList = new ArrayList<>();
                String[] dashParts = parts[idx].split(",");
                for (int i = 0; i < dashParts.length; i++) {
                    // Empty pieces, such as those from doubled commas, are skipped.
                    if (!dashParts[i].isEmpty()) {
                        dashList.add(Float.parseFloat(dashParts[i]));
                    }
                }
                dash = new float[dashList.size()];
                for (int i = 0; i < dashList.size(); i++) {
                    dash[i] = dashList.get(i);
                }
            }
            this.stroke = new BasicStroke(lineWidth, endCap, lineJoin, miterLimit, dash, dashPhase);
        }
    }

    public BasicStroke getStroke()
    {
        return stroke;
    }

    public Color getColor()
    {
        return color;
    }

}

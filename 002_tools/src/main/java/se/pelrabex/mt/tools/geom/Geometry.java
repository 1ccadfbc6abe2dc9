/*
 * Scales a size uniformly so it fits inside a view while keeping its aspect ratio, enlarging or
 * shrinking it as needed.
 */
package se.pelrabex.mt.tools.geom;

import java.awt.geom.Dimension2D;

public class Geometry {

	public static Dimension2D uniformScale(Dimension2D d, Dimension2D view) {
		if (d.getWidth() <= 0 || d.getHeight() <= 0) {
			throw new IllegalArgumentException("Invalid dimension: "
					+ d.toString());
		}
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			throw new IllegalArgumentException("Invalid dimension: "
					+ view.toString());
		}

		// The larger ratio is the limiting side: d 200x100 in a 100x100 view gives sh 1, sw 2 and
		// s 2, so the result is 100x50.
		double sh = d.getHeight() / view.getHeight();
		double sw = d.getWidth() / view.getWidth();
		double s = Math.max(sh, sw);
		double scaling = 1.0 / s;

		return new Dimension2DDouble(d.getWidth() * scaling, d.getHeight() * scaling);
	}

}

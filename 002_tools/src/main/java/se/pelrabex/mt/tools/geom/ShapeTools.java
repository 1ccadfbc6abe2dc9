package se.pelrabex.mt.tools.geom;

import java.awt.Rectangle;

public class ShapeTools {

	public enum Direction {
		TOP, LEFT, RIGHT, BOTTOM, CENTER
	}

	/**
	 * Gives the side of r1 that r2 lies on, judged by r2's centre against r1's diagonals, or
	 * CENTER when r2's centre is inside r1.
	 */
	public static Direction side(Rectangle r1, Rectangle r2) {
		if (r1.contains(r2.getCenterX(), r2.getCenterY())) {
			return Direction.CENTER;
		}
		double dx = r2.getCenterX() - r1.getCenterX();
		double dy = r2.getCenterY() - r1.getCenterY();
		// Scaled by r1's size, so the diagonals of r1 split the sides.
		if (Math.abs(dx) * r1.height > Math.abs(dy) * r1.width) {
			return dx < 0 ? Direction.LEFT : Direction.RIGHT;
		}
		return dy < 0 ? Direction.TOP : Direction.BOTTOM;
	}
}

/*
 * Holds a width and height as doubles that setSize replaces together; toString prints both after
 * the runtime class's simple name, so a subclass shows its own name.
 */
package se.pelrabex.mt.tools.geom;

import java.awt.geom.Dimension2D;

/**
 * A Dimension2D with double precision width and height.
 */
public class Dimension2DDouble extends Dimension2D {

	private double width;
	private double height;

	public Dimension2DDouble(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[width=" + width + ",height=" + height + "]";
	}
}

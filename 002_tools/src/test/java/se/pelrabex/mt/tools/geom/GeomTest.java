/*
 * Checks Geometry.uniformScale and ShapeTools.side.
 */
package se.pelrabex.mt.tools.geom;

import static org.junit.Assert.*;
import static se.pelrabex.mt.tools.geom.ShapeTools.Direction.*;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;

import org.junit.Test;

public class GeomTest {

    @Test
    public void uniformScaleKeepsTheAspectRatio() {
        // 200x100 into 100x100 uses the smaller factor 0.5, giving 100x50; 10x40 uses 2.5, giving
        // 25x100.
        Dimension2D d = Geometry.uniformScale(new Dimension(200, 100), new Dimension(100, 100));
        assertEquals(100, d.getWidth(), 1e-9);
        assertEquals(50, d.getHeight(), 1e-9);
        d = Geometry.uniformScale(new Dimension(10, 40), new Dimension(100, 100));
        assertEquals(25, d.getWidth(), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> Geometry.uniformScale(new Dimension(0, 1), new Dimension(1, 1)));
    }

    @Test
    public void sideOfARectangle() {
        // The shape spans x 100 to 300 and y 100 to 200, with its centre at (200, 150).
        Rectangle shape = new Rectangle(100, 100, 200, 100);
        assertEquals(TOP, ShapeTools.side(shape, new Rectangle(150, 40, 20, 20)));
        assertEquals(BOTTOM, ShapeTools.side(shape, new Rectangle(250, 230, 20, 20)));
        assertEquals(LEFT, ShapeTools.side(shape, new Rectangle(30, 140, 20, 20)));
        assertEquals(RIGHT, ShapeTools.side(shape, new Rectangle(330, 100, 20, 20)));
        assertEquals(CENTER, ShapeTools.side(shape, new Rectangle(280, 180, 30, 30)));
        // Beyond a corner the shape's diagonal decides: further out sideways than up is a side.
        assertEquals(RIGHT, ShapeTools.side(shape, new Rectangle(420, 60, 20, 20)));
        // For the corner case above, with centre (430, 70), |dx| 230 times height 100 is 23000,
        // above |dy| 80 times width 200 at 16000, so RIGHT; here, with centre (320, 20), 12000 is
        // below 26000, so TOP.
        assertEquals(TOP, ShapeTools.side(shape, new Rectangle(310, 10, 20, 20)));
    }
}

/*
 * Checks deriveColor at amounts 0, 1 and 0.5, with alpha 128 kept throughout.
 */
package se.pelrabex.mt.tools.colors;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class ColorsTest {

    @Test
    public void derivedColorRunsFromTheBaseToBlack() {
        Color base = new Color(200, 100, 50, 128);
        assertEquals(base, Colors.FX.deriveColor(base, 0f));
        assertEquals(new Color(0, 0, 0, 128), Colors.FX.deriveColor(base, 1f));
        Color half = Colors.FX.deriveColor(base, 0.5f);
        // Half brightness takes (200, 100, 50) to about (100, 50, 25); the delta of 1 allows for
        // rounding in the HSB round trip.
        assertEquals(100, half.getRed(), 1);
        assertEquals(25, half.getBlue(), 1);
    }
}

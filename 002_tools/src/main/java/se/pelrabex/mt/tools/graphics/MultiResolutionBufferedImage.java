/*
 * A BufferedImage that is also a multi-resolution image: it keeps itself as the first variant and,
 * for a requested size, returns the first variant in its list that is at least that large in both
 * dimensions. Callers append larger variants after construction, and the list order decides which
 * one is returned.
 */
package se.pelrabex.mt.tools.graphics;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiResolutionImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class MultiResolutionBufferedImage extends BufferedImage implements MultiResolutionImage {
	/**
	 * Never empty, because each constructor puts this image at index 0, so the fallback to the
	 * last element cannot fail.
	 */
	private final List<Image> variants;
	
	public MultiResolutionBufferedImage(int width, int height, int imageType) {
		super(width, height, imageType);
		variants = new ArrayList<>();
		variants.add(this);
	}
	
	public MultiResolutionBufferedImage(int width, int height, int imageType, IndexColorModel cm) {
		super(width, height, imageType, cm);
		variants = new ArrayList<>();
		variants.add(this);
	}
	
	public MultiResolutionBufferedImage(ColorModel cm, WritableRaster raster, boolean isRasterPremultiplied, Hashtable<?, ?> properties) {
		super(cm, raster, isRasterPremultiplied, properties);
		variants = new ArrayList<>();
		variants.add(this);
	}
	
	/**
	 * Appends img; lookup follows this insertion order.
	 */
	public void addLargerVariant(Image img) {
		variants.add(img);
	}
	@Override
	public Image getResolutionVariant(double destImageWidth, double destImageHeight) {
		// Example: with a 16x16 base and a 32x32 variant added, a 20x20 request skips the base and
		// returns the 32x32 image. A 40x40 request matches nothing and also gets the 32x32 image,
		// as the last entry.
		checkSize(destImageWidth, destImageHeight);
		for (Image rvImage : variants) {
            // Return the first image that has equal or larger size
            if (destImageWidth <= rvImage.getWidth(null) && destImageHeight <= rvImage.getHeight(null)) {
                return rvImage;
            }
        }
        // If no match found, fall back on the last variant
		return variants.get(variants.size() - 1);
	}
	
	@Override
	public List<Image> getResolutionVariants() {
        return Collections.unmodifiableList(variants); 
	}
	
    // Rejects non-positive and non-finite sizes
    private static void checkSize(double width, double height) {
        if (width <= 0 || height <= 0)  {
            throw new IllegalArgumentException(String.format("Width (%s) or height (%s) cannot be <= 0", width, height));
        }
        // NaN gets past the check above, because every comparison with NaN is false, so it is
        // caught here.
        if (!Double.isFinite(width) || !Double.isFinite(height)) {
            throw new IllegalArgumentException(String.format("Width (%s) or height (%s) is not finite", width, height));
        }
    }
}

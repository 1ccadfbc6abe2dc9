package se.pelrabex.mt.tools.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import sun.awt.image.MultiResolutionToolkitImage;

/**
 * Static helpers for scaling images, loading them synchronously, graying them out for disabled
 * icons and checking the default screen's scale.
 */
public class GraphicsUtil {

    /**
     * Stretches src to exactly width x height without keeping its aspect ratio, and always returns
     * a new ARGB image. Zero or negative sizes become 1 because BufferedImage rejects them.
     */
    public static BufferedImage resize(BufferedImage src, int width, int height) {

        if (width <= 0) width = 1;
        if (height <= 0) height = 1;

        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = dst.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(src, 0, 0, width, height, null);
        g2.dispose();

        return dst;
    }

    /**
     * Returns src itself, not a copy, when it already fits. Otherwise it scales both sides by one
     * factor, so the aspect ratio is kept.
     */
    public static BufferedImage fit(BufferedImage src, int maxWidth, int maxHeight) {

        if ((src.getWidth() <= maxWidth) && (src.getHeight() <= maxHeight)) return src;

        float multiplyer = 1.0f;
        // When both sides are too large, the factor comes from the side with the tighter limit.
        // For example, 400x200 into 100x100 gives 0.25 and a 100x50 result.
        if ((src.getWidth() > maxWidth) && (src.getHeight() > maxHeight)) {
            if ((float) maxWidth / src.getWidth() < (float) maxHeight / src.getHeight()) {
                multiplyer = (float) maxWidth / src.getWidth();
            } else {
                multiplyer = (float) maxHeight / src.getHeight();
            }
        } else {
            if (src.getWidth() > maxWidth) {
                multiplyer = (float) maxWidth / src.getWidth();
            } else {
                multiplyer = (float) maxHeight / src.getHeight();
            }
        }
        // The int cast truncates, so a side that scales below 1 pixel reaches resize as 0 and is
        // clamped to 1.
        return resize(src, (int) (multiplyer * src.getWidth()),
                (int) (multiplyer * src.getHeight()));

    }

    /**
     * The output format is the text after the last dot of dst's name, e.g. "thumb.png" gives
     * "png". A name without a dot is rejected only after the source has been read and scaled.
     */
    public static Dimension fit(File src, File dst, int maxWidth, int maxHeight) throws IOException {

        BufferedImage img = ImageIO.read(src);
        img = fit(img, maxWidth, maxHeight);

        String name = dst.getName();
        int index = name.lastIndexOf(".");
        if (index == -1) {
            throw new IllegalArgumentException("Unknown format: " + name);
        }
        String format = name.substring(index + 1);
        ImageIO.write(img, format, dst);

        return new Dimension(img.getWidth(), img.getHeight());
    }

    /**
     * A BufferedImage is returned as is. Any other image must already be loaded, because
     * getWidth(null) and getHeight(null) are used directly as the new image's size.
     */
    public static BufferedImage toBufferedImage(Image img) {
        if (img instanceof BufferedImage) return (BufferedImage) img;

        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();

        return bimage;
    }

    // Loads the image synchronously, blocking until it is fully loaded or has failed.
    public static Image getLoadedImage(final URL url) {
        // get the size of the image to trigger loading
        class MyObserver implements ImageObserver {
            private final CountDownLatch latch = new CountDownLatch(1);

            @Override
            public boolean imageUpdate(Image img, int infoflags, int x, int y, int width,
                    int height) {
                // Either an error or complete pixels releases the waiting thread. The latch counts
                // down only once, so later updates have no further effect.
                boolean error = (infoflags & ImageObserver.ERROR) > 0;
                // An animated image reports each finished frame, never all bits.
                boolean done = (infoflags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) > 0;

                if (error) {
                    Logger.getLogger(MyObserver.class.getName()).log(Level.SEVERE,
                            "Failed to load image {0}", url);
                }

                if (done || error) {
                    latch.countDown();
                }

                return true;
            }

            public void blockUntilLoaded() {
                try {
                    // If the wait is interrupted, it is logged, the interrupt flag is set again and
                    // the method returns, possibly with an image that is not fully loaded.
                    latch.await();
                } catch (InterruptedException ex) {
                    Logger.getLogger(MyObserver.class.getName()).log(Level.WARNING,
                            "Was interrupted", ex);
                    Thread.currentThread().interrupt();
                }
            }
        }
        MyObserver observer = new MyObserver();

        Image image = Toolkit.getDefaultToolkit().getImage(url);
        // Passing the observer here registers it and starts loading. Height is only queried, so it
        // needs no observer. If both sizes are already known, the method returns without waiting.
        int width = image.getWidth(observer);
        int height = image.getHeight(null);

        if (width > -1 && height > -1) return image;

        observer.blockUntilLoaded();

        return image;
    }

    public static BufferedImage getLoadedBufferedImage(URL url) {
        Image source = getLoadedImage(url);
        // The white fill comes first, so transparent pixels in the source end up white instead of
        // clear, even though the target is ARGB.
        final BufferedImage target = new BufferedImage(source.getWidth(null),
                source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = target.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, target.getWidth(), target.getHeight());
        g2.drawImage(source, 0, 0, null);
        g2.dispose();

        return target;
    }

    /**
     * Returns a disabled version of the Icon <code>icon</code>.
     * 
     * @param icon
     *            the original Icon
     * @return a disabled version of the icon.
     */
    public static final Icon createDisabledIcon(Icon icon) {
        // Icons that are not ImageIcons are returned unchanged, not grayed.
        if (icon instanceof ImageIcon) {
            return createDisabledImageIcon((ImageIcon) icon);
        } else {
            return icon;
        }
    }

    /**
     * Returns a disabled version of the image <code>imageIcon</code>.
     * 
     * @param imageIcon
     *            the original image
     * @return a disabled version of the image.
     */
    public static final ImageIcon createDisabledImageIcon(ImageIcon imageIcon) {
        return new ImageIcon(createDisabledImage(imageIcon.getImage()));
    }

    /**
     * Creates a disabled version of the image, works for multi resolution images
     * 
     * @param image
     *            the original image
     * @return a disabled version of the image.
     */
    public static final Image createDisabledImage(Image image) {
        if (image instanceof MultiResolutionToolkitImage) {
            List<Image> imgs = ((MultiResolutionToolkitImage) image).getResolutionVariants();
            // Both variants are grayed only when there are exactly two. Any other multi-resolution
            // image falls through and is grayed as a single image.
            if (imgs.size() == 2) {
                Image[] grayImgs = new Image[2];
                for (int i = 0; i < 2; i++) {
                    grayImgs[i] = GrayFilter.createDisabledImage(imgs.get(i));
                }
                return new MultiResolutionToolkitImage(grayImgs[0], grayImgs[1]);
            }
        }

        return GrayFilter.createDisabledImage(image);
    }

    /**
     * Reads the private "scale" field of the default screen device via reflection.
     * 
     * @return true if has retina display, false in all other cases
     */
    public static boolean isRetinaDisplay() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        try {
            // A missing or inaccessible field, or any other reflection error, is swallowed and
            // yields false. Only an Integer value of exactly 2 counts.
            Field field = device.getClass().getDeclaredField("scale");
            if (field != null) {
                field.setAccessible(true);
                Object scale = field.get(device);
                if (scale instanceof Integer && ((Integer) scale).intValue() == 2) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }
}

/*
 * Tests GraphicsUtil fitting and resizing images in memory and on disk, loading images until
 * complete (including a looping animated GIF), and making gray disabled icons. It also checks the
 * desktop rendering hints and MultiResolutionBufferedImage's choice of variant.
 */
package se.pelrabex.mt.tools.graphics;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphicsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static BufferedImage image(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().setColor(Color.RED);
        img.getGraphics().fillRect(0, 0, w, h);
        return img;
    }

    @Test
    public void resizeAndFitKeepTheAspectRatio() {
        BufferedImage small = image(40, 20);
        // An image that already fits is returned as it is.
        assertSame(small, GraphicsUtil.fit(small, 50, 50));
        // 400x100 into 100x100 scales by 0.25 to 100x25; 100x400 into 200x200 scales by 0.5 to
        // 50x200.
        BufferedImage fitted = GraphicsUtil.fit(image(400, 100), 100, 100);
        assertEquals(new Dimension(100, 25), new Dimension(fitted.getWidth(), fitted.getHeight()));
        fitted = GraphicsUtil.fit(image(100, 400), 200, 200);
        assertEquals(new Dimension(50, 200), new Dimension(fitted.getWidth(), fitted.getHeight()));
        // Both sides too large: the tighter limit sets the factor.
        fitted = GraphicsUtil.fit(image(400, 100), 100, 20);
        // Width allows 100/400 = 0.25 and height 20/100 = 0.2; the smaller, 0.2, gives 80x20.
        assertEquals(new Dimension(80, 20), new Dimension(fitted.getWidth(), fitted.getHeight()));
        // A requested width of 0 comes out as 1 pixel.
        BufferedImage resized = GraphicsUtil.resize(small, 0, 7);
        assertEquals(new Dimension(1, 7), new Dimension(resized.getWidth(), resized.getHeight()));
    }

    @Test
    public void fitsAndLoadsImageFiles() throws Exception {
        File src = tmp.newFile("src.png");
        ImageIO.write(image(300, 150), "png", src);
        File dst = new File(tmp.getRoot(), "thumb.png");
        // 300x150 into 60x60 scales by 0.2; the returned size is 60x30, and the written file has
        // that width.
        assertEquals(new Dimension(60, 30), GraphicsUtil.fit(src, dst, 60, 60));
        assertEquals(60, ImageIO.read(dst).getWidth());
        // A target with no extension is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GraphicsUtil.fit(src, new File(tmp.getRoot(), "noext"), 60, 60));

        // getLoadedImage returns an image whose height is known at once, not -1 as for an image
        // still loading.
        Image loaded = GraphicsUtil.getLoadedImage(dst.toURI().toURL());
        assertEquals(30, loaded.getHeight(null));
        assertEquals(60, GraphicsUtil.getLoadedBufferedImage(dst.toURI().toURL()).getWidth());

        // A 1x1 GIF with two frames that loops for ever, so it never reports all bits.
        String frame = "21F904000A0000002C0000000001000100000202440100";
        File gif = tmp.newFile("animated.gif");
        Files.write(gif.toPath(), HexFormat.of().parseHex("47494638396101000100800000000000FFFFFF"
                + "21FF0B4E45545343415045322E300301000000" + frame + frame + "3B"));
        // Loading runs on another thread so the 10-second get bounds the wait if it never returns.
        Future<Image> animated = Executors.newSingleThreadExecutor().submit(() -> GraphicsUtil.getLoadedImage(gif.toURI().toURL()));
        assertEquals(1, animated.get(10, TimeUnit.SECONDS).getWidth(null));
    }

    @Test
    public void disabledIconIsGray() {
        Icon disabled = GraphicsUtil.createDisabledIcon(new ImageIcon(image(4, 4)));
        BufferedImage gray = GraphicsUtil.toBufferedImage(((ImageIcon) disabled).getImage());
        Color c = new Color(gray.getRGB(1, 1));
        // Equal red, green and blue components mean the disabled icon's pixel is gray.
        assertEquals(c.getRed(), c.getGreen());
        assertEquals(c.getGreen(), c.getBlue());
    }

    @Test
    public void desktopHintsHaveTextAntialiasing() {
        assertNotNull(MTRenderingHints.getDesktopRenderingHints().get(RenderingHints.KEY_TEXT_ANTIALIASING));
    }

    @Test
    public void multiResolutionPicksTheFirstLargeEnoughVariant() {
        MultiResolutionBufferedImage img = new MultiResolutionBufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        BufferedImage large = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        // Base 16x16 plus a 32x32 variant: asking 16x16 gives the base, 20x20 gives the first
        // variant at least that large, and 64x64, beyond every variant, gives the largest; a NaN
        // size is refused.
        img.addLargerVariant(large);
        assertSame(img, img.getResolutionVariant(16, 16));
        assertSame(large, img.getResolutionVariant(20, 20));
        assertSame(large, img.getResolutionVariant(64, 64));
        assertEquals(List.of(img, large), img.getResolutionVariants());
        assertThrows(IllegalArgumentException.class, () -> img.getResolutionVariant(Double.NaN, 1));
    }
}

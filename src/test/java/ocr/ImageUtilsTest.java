/*
 * Tests ImageUtils on made images. Deskew is judged by how far apart the first dark rows of two
 * columns lie. Binarize is checked at the exact threshold edge, and the grey level on pure
 * colours.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageUtilsTest {

    /** A white page of dark text bars, turned clockwise by the given degrees. */
    static BufferedImage page(double degrees) {
        // Ten bars, 480 wide and 16 high, every 50 pixels from y 150. At 4 degrees, columns 150
        // and 450 are 300 pixels apart, so their first dark rows differ by about 300 × tan 4°,
        // roughly 21.
        BufferedImage img = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        // Rotated about the page centre, so the bars stay on the page.
        g.rotate(Math.toRadians(degrees), 300, 400);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 10; i++) g.fillRect(60, 150 + i * 50, 480, 16);
        g.dispose();
        return img;
    }

    /** The first row from the top whose pixel in column x is dark. */
    static int firstDarkRow(BufferedImage img, int x) {
        for (int y = 0; y < img.getHeight(); y++)
            if (ImageUtils.rgbToGrayScale(img.getRGB(x, y)) < 128) return y;
        return -1;
    }

    @Test
    void deskewBringsTurnedTextLinesBackLevel() {
        BufferedImage skewed = page(4);
        // Precondition: the made page is visibly skewed before deskewing.
        assertTrue(Math.abs(firstDarkRow(skewed, 150) - firstDarkRow(skewed, 450)) > 15);

        BufferedImage level = ImageUtils.performDeskew(skewed);
        assertEquals(600, level.getWidth());
        assertEquals(800, level.getHeight());
        // After deskew the two columns agree to within 2 rows.
        assertTrue(Math.abs(firstDarkRow(level, 150) - firstDarkRow(level, 450)) <= 2);
        assertEquals(255, ImageUtils.rgbToGrayScale(level.getRGB(0, 0)), "uncovered corner is white");
    }

    @Test
    void binarizeMakesTheThresholdWhiteAndTheNextValueBlack() {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        // 180 is exactly the threshold and 181 one above it. For grey pixels the luminance weights
        // sum to 1, so the grey level equals the channel value.
        img.setRGB(0, 0, new Color(180, 180, 180).getRGB());
        img.setRGB(1, 0, new Color(181, 181, 181).getRGB());
        BufferedImage bin = ImageUtils.binarize(img, 180);
        assertEquals(0xffffff, bin.getRGB(0, 0) & 0xffffff);
        assertEquals(0x000000, bin.getRGB(1, 0) & 0xffffff);
    }

    @Test
    void greyLevelIsTheLuminance() {
        assertEquals(255, ImageUtils.rgbToGrayScale(0xffffff));
        assertEquals(0, ImageUtils.rgbToGrayScale(0x000000));
        // Pure red gives 0.299 × 255 = 76.245, which rounds to 76.
        assertEquals(76, ImageUtils.rgbToGrayScale(0xff0000));
    }
}

package ocr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Image helpers for the document panel: deskew, binarize and grey levels.
 */
public class ImageUtils {

    /** Skew angles from -MAX_SKEW to MAX_SKEW degrees are searched. */
    static final double MAX_SKEW = 10.0;

    /** Pixels with a grey level below this count as ink when the skew is measured. */
    static final int DARK_LEVEL = 128;

    /** The skew is measured on a copy of the page no wider than this, to stay quick. */
    static final int SAMPLE_WIDTH = 800;

    /**
     * Finds the angle at which the horizontal projection of the dark pixels is sharpest and
     * rotates the page back by it about its centre. The size stays; uncovered corners are white.
     */
    public static BufferedImage performDeskew(BufferedImage src) {
        // For example, a page 2400 pixels wide gives a step of 3, so every third pixel is sampled
        // in both directions. Pages under 1600 pixels wide are sampled in full.
        int step = Math.max(1, src.getWidth() / SAMPLE_WIDTH);
        int n = 0;
        // The sample count in each direction is at most size / step + 1. For example, x from 0 to
        // 2400 by 3 gives 801 samples.
        int[] xs = new int[(src.getWidth() / step + 1) * (src.getHeight() / step + 1)];
        int[] ys = new int[xs.length];
        for (int y = 0; y < src.getHeight(); y += step) {
            for (int x = 0; x < src.getWidth(); x += step) {
                if (rgbToGrayScale(src.getRGB(x, y)) < DARK_LEVEL) {
                    // Coordinates are kept in sample units, matching the width and height given to
                    // bestAngle.
                    xs[n] = x / step;
                    ys[n++] = y / step;
                }
            }
        }
        // A page with no dark pixels is returned as it is, the same object.
        if (n == 0) return src;

        // Coarse search in half degrees, then a finer one around the best of them.
        int width = src.getWidth() / step, height = src.getHeight() / step;
        // The coarse search tries 41 angles. The fine search then tries 11 angles, so the result
        // is within 0.1 degree.
        double best = bestAngle(xs, ys, n, -MAX_SKEW, MAX_SKEW, 0.5, width, height);
        best = bestAngle(xs, ys, n, best - 0.5, best + 0.5, 0.1, width, height);
        // Repeated additions of 0.1 can leave a near-zero angle such as 1e-16 instead of 0.
        // Anything under 0.05 counts as level, and the page is returned unrotated.
        if (Math.abs(best) < 0.05) return src;

        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        // A new TYPE_INT_RGB image starts black, so it is filled white first and any area the
        // rotated page does not cover stays white.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The page is turned by the negative of the found angle, undoing a turn of +best degrees.
        g.rotate(Math.toRadians(-best), src.getWidth() / 2.0, src.getHeight() / 2.0);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }

    /**
     * Returns the angle in degrees, from 'from' to 'to' by 'step', whose projection profile has
     * the largest sum of squared row counts.
     */
    private static double bestAngle(int[] xs, int[] ys, int n, double from, double to, double step,
                                    int width, int height) {
        // For angles between -90 and 90, cos is not negative, so a rotated row lies between -width
        // and height + width. A margin of width + 1 on each side keeps every index in range.
        int margin = width + 1;
        int[] rows = new int[height + 2 * margin];
        double best = 0;
        // Starting at -1 lets the first angle always win. Because the comparison is strict, a tie
        // keeps the earlier, smaller angle.
        long bestScore = -1;
        // The 1e-9 slack keeps the last angle, to, in the loop despite rounding in a += step.
        for (double a = from; a <= to + 1e-9; a += step) {
            double sin = Math.sin(Math.toRadians(a));
            double cos = Math.cos(Math.toRadians(a));
            Arrays.fill(rows, 0);
            for (int i = 0; i < n; i++) {
                rows[(int) Math.round(ys[i] * cos - xs[i] * sin) + margin]++;
            }
            long score = 0;
            // The sum is largest when the ink gathers in few rows, that is, when the text lines
            // lie level. It is a long because one row of 100000 samples alone gives 1e10, beyond
            // an int.
            for (int r : rows) score += (long) r * r;
            if (score > bestScore) {
                bestScore = score;
                best = a;
            }
        }
        return best;
    }

    public static BufferedImage readImageFile(File f) throws IOException {
        BufferedImage img = ImageIO.read(f);
        // ImageIO.read returns null when no reader takes the file; turning that into an
        // IOException gives callers one failure path.
        if (img == null) throw new IOException("Not a readable image: " + f);
        return img;
    }

    /**
     * A grey level at or below the threshold becomes white, one above it black.
     */
    public static BufferedImage binarize(BufferedImage src, int threshold) {
        // TYPE_BYTE_BINARY holds one bit per pixel, so only pure black and white are written.
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                // With a threshold of 180, grey level 180 becomes white and 181 becomes black.
                dst.setRGB(x, y, rgbToGrayScale(src.getRGB(x, y)) <= threshold ? 0xffffffff : 0xff000000);
            }
        }
        return dst;
    }

    /**
     * Grey level 0-255 of a packed RGB pixel, by its luminance.
     */
    public static int rgbToGrayScale(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // The weights sum to 1, so the result stays within 0-255, and the alpha byte is masked
        // away. Pure red gives 0.299 * 255 = 76.2, which rounds to 76.
        return (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
    }
}

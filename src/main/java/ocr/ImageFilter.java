package ocr;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the image files that ImageIO can read.
 */
public class ImageFilter extends FileFilter {

    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String name = f.getName();
        // A name without a dot is refused. The suffix after the last dot is lower-cased before the
        // lookup, so "SCAN.PNG" is looked up as "png".
        int dot = name.lastIndexOf('.');
        return dot != -1 && Arrays.asList(ImageIO.getReaderFileSuffixes())
                .contains(name.substring(dot + 1).toLowerCase());
    }

    public String getDescription() {
        return "Image files";
    }
}

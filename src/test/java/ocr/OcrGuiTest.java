package ocr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's jobs, run under a display as ocrgui.createAndShowGUI builds it. */
class OcrGuiTest {

    @TempDir
    File dir;
    ocrgui gui;

    @BeforeEach
    void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            gui = new ocrgui();
            gui.pack();
            gui.setLocationRelativeTo(null);
            gui.setVisible(true);
        });
    }

    @AfterEach
    void stop() throws Exception {
        SwingUtilities.invokeAndWait(gui::dispose);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) fail("timed out");
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the modal dialog with this title, closes it and returns what it said. */
    static String closeDialog(String title) throws Exception {
        JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    dialog[0] = (JDialog) w;
            return dialog[0] != null;
        });
        String message = String.valueOf(find(dialog[0], JOptionPane.class).getMessage());
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
        return message;
    }

    /** A made page, skewed by a few degrees, written as PNG. */
    static File savePage(File dir, String name) throws Exception {
        File f = new File(dir, name);
        ImageIO.write(ImageUtilsTest.page(4), "png", f);
        return f;
    }

    /** File > Open Image Document, choosing the page in the handler's own chooser. */
    static void open(ocrgui gui, File page) throws Exception {
        JMenuItem item = field(gui, "OpenImageDoc_jMenuItem");
        SwingUtilities.invokeLater(item::doClick);
        JFileChooser chooser = field(gui, "Image_jFileChooser");
        waitFor(chooser::isShowing);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(page);
            chooser.approveSelection();
        });
        waitFor(() -> page.equals(gui.di_pane.ImageFile));
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void openImageDocumentShowsTheDeskewedPageAtScaleOne() throws Exception {
        File page = savePage(dir, "page.png");
        JSpinner scale = field(gui, "UserScaleFactor_jSpinner");
        SwingUtilities.invokeAndWait(() -> scale.setValue(2.0f));
        gui.SFactor = 2.0f;

        open(gui, page);

        BufferedImage expected = ImageUtils.performDeskew(ImageIO.read(page));
        BufferedImage shown = gui.di_pane.DisplayedImg;
        assertArrayEquals(expected.getRGB(0, 0, 600, 800, null, 0, 600), shown.getRGB(0, 0, 600, 800, null, 0, 600));
        assertEquals(600, gui.di_pane.JL.getIcon().getIconWidth());
        assertEquals(1.0f, gui.SFactor);
        assertEquals(1.0f, ((Number) scale.getValue()).floatValue());

        JFileChooser chooser = field(gui, "Image_jFileChooser");
        File text = new File(dir, "notes.txt");
        Files.writeString(text.toPath(), "not an image");
        assertTrue(chooser.getFileFilter().accept(page));
        assertTrue(chooser.getFileFilter().accept(dir));
        assertFalse(chooser.getFileFilter().accept(text));
    }

    @Test
    void logGoesToKanscanLogBesideThePackageFolder() throws Exception {
        File page = savePage(dir, "logged.png");
        open(gui, page);
        File log = new File(new File(ocrgui.class.getResource("ocrgui.class").toURI()).getParentFile().getParentFile(),
                "kanscan.log");
        assertTrue(Files.readString(log.toPath()).contains("Opening: " + page.getAbsolutePath() + " ..."));
    }
}

/*
 * Exercises the main window through its private Swing fields, driving it from the test thread
 * while the window itself runs on the event dispatch thread. Static helpers here, also used by
 * DigitizeImageTest, do the shared work. They build the window, read fields by reflection and poll
 * with waitFor. They find and close modal dialogs, write a skewed page, and open it through the
 * menu and the window's own file chooser. They also dispatch made key and mouse events. The tests
 * cover opening and deskewing, scaling, binarizing, grey value readout, measuring with marked
 * lines, where the log goes, and loading and saving the settings file.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's jobs, run under a display as ocrgui.createAndShowGUI builds it. */
class OcrGuiTest {

    /**
     * A new temporary folder for each test.
     */
    @TempDir
    File dir;
    ocrgui gui;

    @BeforeEach
    void start() throws Exception {
        // Built fresh for every test and disposed after it.
        gui = show();
    }

    /** The main window, made as ocrgui.createAndShowGUI makes it. */
    static ocrgui show() throws Exception {
        // A one-element array lets the lambda hand the window out; it is read only after
        // invokeAndWait has returned.
        ocrgui[] gui = new ocrgui[1];
        // Built, packed and shown on the event dispatch thread, so Swing state is touched only
        // there.
        SwingUtilities.invokeAndWait(() -> {
            gui[0] = new ocrgui();
            gui[0].pack();
            gui[0].setLocationRelativeTo(null);
            gui[0].setVisible(true);
        });
        return gui[0];
    }

    @AfterEach
    void stop() throws Exception {
        SwingUtilities.invokeAndWait(gui::dispose);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses. The
        // unchecked cast fails only where the caller assigns the value to a wrong type.
        Field f = owner.getClass().getDeclaredField(name);
        // Needed because the window's controls are private.
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about ten seconds. It then checks once more, so a
        // condition that turned true during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) fail("timed out");
    }

    /** The first component of this type below c, with this name unless the name is null. */
    static <T extends Component> T find(Container c, Class<T> type, String name) {
        // Searches depth first in component order, so the first match in that order is returned;
        // null means no match anywhere below c.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (name == null || name.equals(child.getName()))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the modal dialog with this title, closes it and returns what it said. */
    static String closeDialog(String title) throws Exception {
        JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            // Every window is scanned on each poll; if several showing dialogs share the title,
            // the last one in getWindows order is kept.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    dialog[0] = (JDialog) w;
            return dialog[0] != null;
        });
        // Takes the message of the first JOptionPane inside the dialog; String.valueOf turns a
        // non-String message into text, and null into "null".
        String message = String.valueOf(find(dialog[0], JOptionPane.class, null).getMessage());
        // Disposing ends the modal wait, so a doClick blocked on this dialog can return.
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
        return message;
    }

    /** A made page, skewed by a few degrees, written as PNG. */
    static File savePage(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // Always the same 600 by 800 page, turned 4 degrees, so tests can rely on its size.
        ImageIO.write(ImageUtilsTest.page(4), "png", f);
        return f;
    }

    /** The folder that the chooser showed when it opened last. */
    static File chooserFolder;

    /** File > Open Image Document, choosing the page in the handler's own chooser. */
    static void open(ocrgui gui, File page) throws Exception {
        // The click is queued, not waited for, because the handler blocks while its modal chooser
        // is open.
        JMenuItem item = field(gui, "OpenImageDoc_jMenuItem");
        SwingUtilities.invokeLater(item::doClick);
        // The very chooser the handler shows, read from the window's field.
        JFileChooser chooser = field(gui, "Image_jFileChooser");
        waitFor(chooser::isShowing);
        // Kept for the settings test, which checks the folder the chooser starts in.
        chooserFolder = chooser.getCurrentDirectory();
        // approveSelection closes the chooser with its approve result, as pressing Open would.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(page);
            chooser.approveSelection();
        });
        // Waits until the panel records the chosen file.
        waitFor(() -> page.equals(gui.di_pane.ImageFile));
        // An empty task queued after the handler lets every event queued before it run first.
        SwingUtilities.invokeAndWait(() -> { });
    }

    static void click(ocrgui gui, String button) throws Exception {
        AbstractButton b = field(gui, button);
        // Runs the click on the event thread and waits; used only for buttons that show no modal
        // dialog.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static void scaleTo(ocrgui gui, float factor) throws Exception {
        JSpinner scale = field(gui, "UserScaleFactor_jSpinner");
        // The value is given as a Float and takes effect only when the Scale Image button is
        // pressed.
        SwingUtilities.invokeAndWait(() -> scale.setValue(factor));
        click(gui, "ScaleImage_Button");
    }

    /** The image that the panel shows now, as it is drawn. */
    static BufferedImage shown(ocrgui gui) {
        // Paints the label's icon into a new RGB image, so the check sees what the label draws at
        // the icon's size.
        Icon icon = gui.di_pane.JL.getIcon();
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }

    static void key(Component c, int id, int code) throws Exception {
        // No modifiers and an undefined key char; the event goes straight to the component without
        // it needing focus.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
                new KeyEvent(c, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    static void mouse(Component c, int id, int x, int y) throws Exception {
        // One click, no modifiers, no popup trigger.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
                new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false)));
    }

    /** Holds the key down while clicking at (x, y). */
    static void markLine(Component jsp, int keyCode, int x, int y) throws Exception {
        // Press, click, release in this order, so the handler sees the key held during the click.
        key(jsp, KeyEvent.KEY_PRESSED, keyCode);
        mouse(jsp, MouseEvent.MOUSE_CLICKED, x, y);
        key(jsp, KeyEvent.KEY_RELEASED, keyCode);
    }

    /** Closes the window as its close box does, disposing it instead of leaving the JVM. */
    static void closeWindow(JFrame window) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The close operation is changed before the event is dispatched, because the frame
            // applies it while it processes WINDOW_CLOSING.
            window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        });
    }

    static int fieldValue(ocrgui gui, String name) throws Exception {
        JFormattedTextField f = field(gui, name);
        // The field's value is read as a Number and cut to an int.
        return ((Number) f.getValue()).intValue();
    }

    @Test
    void openImageDocumentShowsTheDeskewedPageAtScaleOne() throws Exception {
        File page = savePage(dir, "page.png");
        JSpinner scale = field(gui, "UserScaleFactor_jSpinner");
        // Scale 2 is put in both the spinner and the field first, so the checks below show that
        // opening resets both to 1.
        SwingUtilities.invokeAndWait(() -> scale.setValue(2.0f));
        gui.SFactor = 2.0f;

        open(gui, page);

        // The panel must show exactly the deskew of the raw file, pixel for pixel.
        BufferedImage expected = ImageUtils.performDeskew(ImageIO.read(page));
        BufferedImage shown = gui.di_pane.DisplayedImg;
        assertArrayEquals(expected.getRGB(0, 0, 600, 800, null, 0, 600), shown.getRGB(0, 0, 600, 800, null, 0, 600));
        assertEquals(600, gui.di_pane.JL.getIcon().getIconWidth());
        assertEquals(1.0f, gui.SFactor);
        assertEquals(Float.valueOf(1.0f), scale.getValue(), "a Float, as the spinner's model holds");

        JFileChooser chooser = field(gui, "Image_jFileChooser");
        File text = new File(dir, "notes.txt");
        Files.writeString(text.toPath(), "not an image");
        // The chooser's filter accepts the PNG and the folder and rejects the text file.
        assertTrue(chooser.getFileFilter().accept(page));
        assertTrue(chooser.getFileFilter().accept(dir));
        assertFalse(chooser.getFileFilter().accept(text));
    }

    @Test
    void logGoesToKanscanLogBesideThePackageFolder() throws Exception {
        File page = savePage(dir, "logged.png");
        open(gui, page);
        // The class file's folder is ocr, and its parent is where the log is expected.
        File log = new File(new File(ocrgui.class.getResource("ocrgui.class").toURI()).getParentFile().getParentFile(),
                "kanscan.log");
        assertTrue(Files.readString(log.toPath()).contains("Opening: " + page.getAbsolutePath() + " ..."));
    }

    @Test
    void aFolderWithASpaceKeepsTheLogAndTheSettings() throws Exception {
        // A space is escaped as %20 in the class's URL, so this copy checks that the log and
        // settings still land in the real folder.
        File installed = new File(dir, "kan scan");
        File classes = new File(ocrgui.class.getResource("ocrgui.class").toURI()).getParentFile();
        new File(installed, "ocr").mkdirs();
        // Copies every file of the compiled ocr package, the settings file among them, before the
        // settings file is rewritten below.
        for (File f : classes.listFiles())
            Files.copy(f.toPath(), new File(installed, "ocr/" + f.getName()).toPath());
        File config = new File(installed, "ocr/kanscanconfig.lic");
        // Properties syntax with the colons escaped; the window is expected to show the URL
        // unescaped.
        Files.writeString(config.toPath(), "ocr_server_url=http\\://localhost\\:8766/x\nimage_folder=.\n");

        // With the platform loader as parent, ocr classes come only from the copy and not from the
        // test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { installed.toURI().toURL() },
                ClassLoader.getPlatformClassLoader())) {
            Class<?> type = loader.loadClass("ocr.ocrgui");
            JFrame[] other = new JFrame[1];
            // Constructed on the event thread; invokeLater is enough because the test only waits
            // for the reference to appear.
            SwingUtilities.invokeLater(() -> {
                try {
                    other[0] = (JFrame) type.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            waitFor(() -> other[0] != null);
            assertTrue(new File(installed, "kanscan.log").exists());
            assertEquals("http://localhost:8766/x", ((JTextField) field(other[0], "ocr_server_url_jTextField")).getText());

            closeWindow(other[0]);
            // Closing the copied window rewrites its own settings file, which then holds the text
            // "properties updated".
            assertTrue(Files.readString(config.toPath()).contains("properties updated"));
        }
    }

    @Test
    void scaleImageShowsThePageAtTheSpinnersFactorAndTheArrowsStep() throws Exception {
        open(gui, savePage(dir, "page.png"));
        JSpinner scale = field(gui, "UserScaleFactor_jSpinner");
        // Spinner.nextButton is the name the basic spinner UI gives its up arrow.
        JButton next = find(scale, JButton.class, "Spinner.nextButton");
        SwingUtilities.invokeAndWait(next::doClick);
        // One step from 1.0 gives 1.2, so the spinner's step is 0.2.
        assertEquals(1.2f, ((Number) scale.getValue()).floatValue(), 1e-6);

        scaleTo(gui, 2.0f);
        // 600 by 800 at scale 2.
        assertEquals(1200, gui.di_pane.JL.getIcon().getIconWidth());
        assertEquals(1600, gui.di_pane.JL.getIcon().getIconHeight());
    }

    @Test
    void binarizeShowsTheRawFileInBlackAndWhiteAtTheCurrentScale() throws Exception {
        File page = savePage(dir, "page.png");
        open(gui, page);
        scaleTo(gui, 2.0f);
        JSpinner white = field(gui, "UserWhiteStart_jSpinner");
        // Threshold 130 for the binarize below.
        SwingUtilities.invokeAndWait(() -> white.setValue(130));

        click(gui, "Binarize_Button");

        BufferedImage raw = ImageIO.read(page);
        BufferedImage img = shown(gui);
        assertEquals(1200, img.getWidth());
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                // The expected pixel comes from the raw file, not the deskewed page. At scale 2,
                // shown pixel (x, y) maps to raw pixel (x/2, y/2), so (1199, 1599) checks raw
                // (599, 799). A grey level of 130 or less is white, and anything above is black.
                int expected = ImageUtils.rgbToGrayScale(raw.getRGB(x / 2, y / 2)) <= 130 ? 0xffffff : 0;
                assertEquals(expected, img.getRGB(x, y) & 0xffffff, x + "," + y);
            }
    }

    @Test
    void holdingGShowsTheGreyValueOfThePixelUnderTheMouse() throws Exception {
        open(gui, savePage(dir, "page.png"));
        scaleTo(gui, 2.0f);
        JScrollPane jsp = gui.di_pane.jsp;
        JLabel label = field(gui, "GValue_jLabel");

        mouse(jsp, MouseEvent.MOUSE_MOVED, 300, 330);
        // Without G held, moving the mouse shows nothing.
        assertFalse(label.isVisible());

        key(jsp, KeyEvent.KEY_PRESSED, KeyEvent.VK_G);
        mouse(jsp, MouseEvent.MOUSE_MOVED, 300, 330);
        Matcher m = Pattern.compile("Grey Value at (\\d+), (\\d+) is (\\d+)").matcher(label.getText());
        assertTrue(label.isVisible() && m.matches(), label.getText());
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2));
        // The scroll pane point is turned into label coordinates; halving gives the image pixel at
        // scale 2, with 2 pixels of slack.
        Point underMouse = SwingUtilities.convertPoint(jsp, 300, 330, gui.di_pane.JL);
        assertTrue(Math.abs(x - underMouse.x / 2) <= 2 && Math.abs(y - underMouse.y / 2) <= 2, label.getText());
        // The grey value shown is that of the displayed, deskewed image at the reported pixel.
        assertEquals(ImageUtils.rgbToGrayScale(gui.di_pane.DisplayedImg.getRGB(x, y)), Integer.parseInt(m.group(3)));

        scaleTo(gui, 0.2f);
        // At 0.2 the image is 120 by 160, and the point 5, 5 lies in the margin around it.
        mouse(jsp, MouseEvent.MOUSE_MOVED, 5, 5);
        assertFalse(label.isVisible(), "the margin around the small image has no grey value");
    }

    @Test
    void measuringFillsTheFieldsInImagePixels() throws Exception {
        open(gui, savePage(dir, "page.png"));
        scaleTo(gui, 2.0f);
        JScrollPane jsp = gui.di_pane.jsp;
        // The mouse enters the pane before any marking.
        mouse(jsp, MouseEvent.MOUSE_ENTERED, 10, 10);

        // Vertical lines at screen x 100 and 160 are 60 pixels apart on screen, which is 30 image
        // pixels at scale 2.
        markLine(jsp, KeyEvent.VK_LEFT, 100, 40);
        click(gui, "UserHSpaceBetwTextBlk_Button");
        assertEquals(0, fieldValue(gui, "UserHSpaceBetwTxtBlk_FormattedTextField"), "one line unset");
        markLine(jsp, KeyEvent.VK_RIGHT, 160, 40);
        click(gui, "UserHSpaceBetwTextBlk_Button");
        assertEquals(30, fieldValue(gui, "UserHSpaceBetwTxtBlk_FormattedTextField"));

        // Horizontal lines at screen y 50 and 130 are 80 apart, which is 40 image pixels.
        markLine(jsp, KeyEvent.VK_UP, 50, 50);
        markLine(jsp, KeyEvent.VK_DOWN, 50, 130);
        click(gui, "UserVSpaceBetwTextBlk_Button");
        assertEquals(40, fieldValue(gui, "UserVSpaceBetwTxtBlk_FormattedTextField"));

        // With Shift held, the lines at 60 and 100 give a letter height of 40 / 2 = 20, and the
        // unshifted pair still gives 40 for the vertical space.
        key(jsp, KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT);
        markLine(jsp, KeyEvent.VK_UP, 50, 60);
        markLine(jsp, KeyEvent.VK_DOWN, 50, 100);
        key(jsp, KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
        click(gui, "UserLetterHeight_Button");
        assertEquals(20, fieldValue(gui, "UserLetterHt_FormattedTextField"));
        click(gui, "UserVSpaceBetwTextBlk_Button");
        assertEquals(40, fieldValue(gui, "UserVSpaceBetwTxtBlk_FormattedTextField"), "Shift lines are apart");
    }

    @Test
    void parametersAreTakenOnLosingFocusAndSavedWhenTheWindowCloses() throws Exception {
        // This is the real settings file beside the compiled classes, so its bytes are saved here
        // and written back in finally.
        File config = new File(ocrgui.class.getResource("kanscanconfig.lic").toURI());
        byte[] original = Files.readAllBytes(config.toPath());
        try {
            JTextField url = field(gui, "ocr_server_url_jTextField");
            JTextField folder = field(gui, "image_folder_jTextField");
            JFrame window = field(gui, "Config_jFrame");
            // The URL loaded from the settings file at start.
            assertEquals("http://localhost:8765/servlet/ocrserver_caller", url.getText());

            click(gui, "jParams");
            assertTrue(window.isShowing());
            SwingUtilities.invokeAndWait(() -> {
                url.setText("http://localhost:9999/servlet/ocrserver_caller");
                folder.setText(dir.getPath());
                // the focus manager drops a made deactivation of a window that it never activated
                for (WindowListener l : window.getWindowListeners())
                    l.windowDeactivated(new WindowEvent(window, WindowEvent.WINDOW_DEACTIVATED));
            });
            // The new URL was taken on deactivation alone, before the window closes.
            assertEquals("http://localhost:9999/servlet/ocrserver_caller", gui.ocr_server_url);
            open(gui, savePage(dir, "page.png"));
            // The new image folder becomes the chooser's starting folder; canonical forms remove
            // differences such as linked temporary paths.
            assertEquals(dir.getCanonicalFile(), chooserFolder.getCanonicalFile());

            // Closing the main window writes the settings file.
            closeWindow(gui);
            Properties saved = new Properties();
            try (InputStream in = new FileInputStream(config)) {
                saved.load(in);
            }
            assertEquals("http://localhost:9999/servlet/ocrserver_caller", saved.getProperty("ocr_server_url"));
            // The folder is stored exactly as it was typed.
            assertEquals(dir.getPath(), saved.getProperty("image_folder"));
        } finally {
            Files.write(config.toPath(), original);
        }
    }
}

/*
 * Drives the Digitize Image button of a freshly shown main window against two HTTP servers. One is
 * a separate JVM running stubs/OcrServer.java on a free port. The other is an in-process
 * HttpServer whose contexts answer with an error, return UTF-8 text, or hold uploads. Each test
 * writes a page, opens it, and sets the letter height and white threshold through the window's
 * private fields. It then clicks the button and either closes the expected error dialog or waits
 * for the result file written beside the image. Both servers start once for the whole class; the
 * window is built before each test and disposed after it.
 */
package ocr;

import static ocr.OcrGuiTest.closeDialog;
import static ocr.OcrGuiTest.field;
import static ocr.OcrGuiTest.open;
import static ocr.OcrGuiTest.savePage;
import static ocr.OcrGuiTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Digitize Image, against the OCR server stand-in started as the README starts it. */
class DigitizeImageTest {

    /**
     * Separate JVM that speaks the OCR protocol; it is destroyed in stopServers.
     */
    static Process stub;
    static String stubUrl;
    /**
     * A server of the test's own that counts requests and answers every command with an error; under
     * /utf8/ it names a result in Kannada, and under /stall/ it answers no upload until released.
     */
    static HttpServer failing;
    /**
     * Base URL under the root context; tests swap /servlet/ for /utf8/ or /stall/, and HttpServer
     * routes each request to the longest matching context prefix.
     */
    static String failingUrl;
    /**
     * Only the root context counts, so requests routed to /utf8/ or /stall/ never raise it; the
     * test that reads it sets it to zero first.
     */
    static final AtomicInteger failingRequests = new AtomicInteger();
    /**
     * Starts closed so /stall/ handlers block; once counted down it stays open, so a second
     * countDown in stopServers does no harm.
     */
    static final CountDownLatch stall = new CountDownLatch(1);
    /**
     * Text with no US-ASCII form, so it can only come through intact if the result is decoded and
     * written as UTF-8.
     */
    static final String KANNADA = "\u0C95\u0CA8\u0CCD\u0CA8\u0CA1 \u0CAA\u0CA0\u0CCD\u0CAF";

    /**
     * A new temporary folder for each test, removed afterwards.
     */
    @TempDir
    File dir;
    ocrgui gui;

    @BeforeAll
    static void startServers() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // child process can bind that port itself.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the server source file with the running JDK's launcher; stderr is merged into
        // stdout so its first line can be read.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OcrServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the child prints its first line; when the process ends without output the
        // line is null and the assertion message reads "null".
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.contains("listening"), String.valueOf(line));
        stubUrl = "http://localhost:" + port + "/servlet/ocrserver_caller";

        // Bound to loopback on an ephemeral port, with backlog 0 meaning the system default.
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path not under /utf8/ or /stall/ lands here: a command gets an error line and any
        // other request, such as the image upload, gets an acknowledgement.
        failing.createContext("/", ex -> {
            failingRequests.incrementAndGet();
            // The request body is drained before the reply is sent.
            ex.getRequestBody().readAllBytes();
            reply(ex, isCommand(ex) ? "Remote OCRServer - Error: page could not be read\n" : "Image received\n");
        });
        // A GET, the result download, returns the text. A command gets a ##FileName= line pointing
        // back to result.txt on this same server. Anything else gets the upload acknowledgement.
        failing.createContext("/utf8/", ex -> {
            ex.getRequestBody().readAllBytes();
            reply(ex, "GET".equals(ex.getRequestMethod()) ? KANNADA + "\n" : isCommand(ex)
                    ? "##FileName=http://localhost:" + failing.getAddress().getPort() + "/utf8/result.txt\n"
                    : "Image received\n");
        });
        // Drains the upload and then blocks on the latch without sending response headers, so the
        // client waits until its own request timeout.
        failing.createContext("/stall/", ex -> {
            ex.getRequestBody().readAllBytes();
            try {
                stall.await();
            } catch (InterruptedException e) {
            }
            ex.close();
        });
        failing.start();
        failingUrl = "http://localhost:" + failing.getAddress().getPort() + "/servlet/ocrserver_caller";
    }

    /**
     * Commands are told from uploads only by a Content-Type of exactly OCRCommand; when the header
     * is absent, getFirst gives null and equals returns false.
     */
    static boolean isCommand(HttpExchange ex) {
        return "OCRCommand".equals(ex.getRequestHeaders().getFirst("Content-Type"));
    }

    /**
     * The reply is 200 with the exact UTF-8 byte length, so the bytes on the wire do not depend on
     * the platform charset.
     */
    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @AfterAll
    static void stopServers() {
        // Releases any handler still held in /stall/ before the server is stopped; stop(0) does
        // not wait for open exchanges.
        stall.countDown();
        stub.destroy();
        failing.stop(0);
    }

    @BeforeEach
    void start() throws Exception {
        // Uses the same window construction as OcrGuiTest.
        gui = OcrGuiTest.show();
    }

    @AfterEach
    void stop() throws Exception {
        // Disposed on the event dispatch thread so the next test starts with a new window.
        SwingUtilities.invokeAndWait(gui::dispose);
    }

    /**
     * Fills the letter height and threshold, presses Digitize Image and closes the dialog that it
     * shows; with no dialog, the caller waits for the result.
     */
    void digitize(int letterHeight, int threshold, String dialogTitle, String expectedMessage) throws Exception {
        // The controls are private fields of the window, read by name through reflection.
        JFormattedTextField height = field(gui, "UserLetterHt_FormattedTextField");
        JSpinner white = field(gui, "UserWhiteStart_jSpinner");
        JButton button = field(gui, "CallDigitize_jButton");
        // Both values are set on the event dispatch thread, and invokeAndWait ensures they are in
        // place before the click is queued.
        SwingUtilities.invokeAndWait(() -> {
            height.setValue(letterHeight);
            white.setValue(threshold);
        });
        // invokeLater rather than invokeAndWait: a modal dialog opened by the click would keep
        // doClick from returning until it is closed, so the test thread must stay free to close
        // it.
        SwingUtilities.invokeLater(button::doClick);
        if (dialogTitle == null) return;
        assertTrue(closeDialog(dialogTitle).startsWith(expectedMessage));
        // After an error the button must be enabled again with its normal label.
        waitFor(button::isEnabled);
        assertEquals("Digitize Image", button.getText());
    }

    @Test
    void digitizeWritesTheServersTextBesideTheImageWithCrlfLines() throws Exception {
        // The dots in the folder name and in scan.p1.png check how the result name is built:
        // scan.p1.png gives scan_r_ocr.txt, cut at the file name's first dot, while the folder's
        // dots are not used.
        File folder = new File(dir, "scans.2026");
        folder.mkdir();
        File page = savePage(folder, "scan.p1.png");
        // Points the window at the separate server process.
        gui.ocr_server_url = stubUrl;
        open(gui, page);

        // No dialog is expected, so digitize returns as soon as the click is queued.
        digitize(20, 180, null, null);

        File result = new File(folder, "scan_r_ocr.txt");
        waitForResult(result);
        String text = Files.readString(result.toPath());
        // Each header line is expected to end in CRLF; 600 x 800 is the size of the page that
        // savePage writes.
        assertTrue(text.contains("File name: scan.p1.png\r\n"), text);
        assertTrue(text.contains("Image size: 600 x 800\r\n"), text);
        assertTrue(text.contains("Letter height: 18\r\n"), text);
        assertTrue(text.contains("White threshold: 180\r\n"), text);
        // Once every CRLF pair is removed no LF may remain, so there is no bare LF line ending
        // anywhere.
        assertFalse(text.replace("\r\n", "").contains("\n"), text);
        assertFalse(new File(folder, "scan_r_ocr.txt0").exists());
    }

    @Test
    void inputIsCheckedBeforeAnythingIsSent() throws Exception {
        // The counter is shared with every test that uses the root context, so it starts again
        // from zero here.
        failingRequests.set(0);
        gui.ocr_server_url = failingUrl;
        // No image has been opened yet, so the first check refuses before any other.
        digitize(20, 180, "Image File Open Error", "Please select an image file");

        open(gui, savePage(dir, "page.png"));
        // Heights 14 and 45 are refused. Heights 44 and 15 get past the height check, so the
        // threshold check alone refuses thresholds 125 and 235.
        digitize(14, 180, "Low Resolution", "Letter Height is less than 15 pixels");
        digitize(45, 180, "High Resolution", "Image resolution is very high");
        digitize(44, 125, "White Threshold Value Error", "White Threshold value is too low or too high");
        digitize(15, 235, "White Threshold Value Error", "White Threshold value is too low or too high");

        // None of the refused attempts reached the server.
        assertEquals(0, failingRequests.get());
        assertFalse(new File(dir, "page_r_ocr.txt").exists());
    }

    @Test
    void aServerErrorIsShownAndNoFileIsWritten() throws Exception {
        gui.ocr_server_url = failingUrl;
        open(gui, savePage(dir, "page.png"));

        // The server's error line becomes the text of the dialog.
        digitize(20, 180, "Remote OCR Error", "Remote OCRServer - Error: page could not be read");

        assertFalse(new File(dir, "page_r_ocr.txt").exists());
    }

    void waitForResult(File result) throws Exception {
        // The same private button that digitize clicks.
        JButton button = field(gui, "CallDigitize_jButton");
        // the button is disabled from before the result is written until it is done
        waitFor(() -> result.exists() && button.isEnabled());
        // The label is back from its wait text to Digitize Image.
        assertEquals("Digitize Image", button.getText());
    }

    /** The tests run with US-ASCII as the platform's charset (see pom.xml). */
    @Test
    void aUtf8ResultKeepsItsTextOnAnotherPlatformCharset() throws Exception {
        // Routes to the /utf8/ context, whose command reply makes the client fetch the result by
        // GET.
        gui.ocr_server_url = failingUrl.replace("/servlet/", "/utf8/");
        open(gui, savePage(dir, "page.png"));

        digitize(20, 180, null, null);

        File result = new File(dir, "page_r_ocr.txt");
        waitForResult(result);
        // Read explicitly as UTF-8. The text must come through byte for byte, with the server's LF
        // line ending written as CRLF.
        assertEquals(KANNADA + "\r\n", Files.readString(result.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void theWindowKeepsWorkingWhileTheServerIsSlowAndAStalledUploadTimesOut() throws Exception {
        // The timeout is a static field shared across windows and tests, so it is saved here and
        // put back in finally.
        int timeout = ocrgui.OCRClientReqTimeOut;
        // Shortened so the stalled upload fails before closeDialog gives up after its polling
        // limit of about ten seconds.
        ocrgui.OCRClientReqTimeOut = 2000;
        try {
            gui.ocr_server_url = failingUrl.replace("/servlet/", "/stall/");
            open(gui, savePage(dir, "page.png"));
            JButton button = field(gui, "CallDigitize_jButton");

            digitize(20, 180, null, null);
            // While the upload hangs, the button shows its wait label.
            waitFor(() -> "Please Wait...".equals(button.getText()));
            // A task queued now must run within a second, which shows that the event dispatch
            // thread is not blocked by the upload.
            CountDownLatch eventThreadFree = new CountDownLatch(1);
            SwingUtilities.invokeLater(eventThreadFree::countDown);
            assertTrue(eventThreadFree.await(1, TimeUnit.SECONDS));

            assertTrue(closeDialog("Upload Image Error").startsWith("Error while uploading image"));
            waitFor(button::isEnabled);
            assertEquals("Digitize Image", button.getText());
        } finally {
            ocrgui.OCRClientReqTimeOut = timeout;
            // Releases the /stall/ handler so no HttpServer thread stays blocked after this test.
            stall.countDown();
        }
    }
}

/*
 * STAND-IN for the remote KanScan OCR server, so that the client's Digitize Image can run on this
 * machine. It does NO OCR: it keeps the uploaded image and answers a command with a plain-text
 * report of what it received. It listens on the loopback address only.
 *
 * Start:  java stubs/OcrServer.java [port]        (port 8765 when none is given)
 *
 * Protocol, as ocrgui's uploadImage and call_remote_ocr_server use it, at /servlet/ocrserver_caller:
 *   POST, Content-Type: Image       body: the PNG bytes          -> a line
 *   POST, Content-Type: OCRCommand  body: params=<URL-encoded "name hspace vspace letterht whitethshld">
 *                                   -> "##FileName=<URL of the result text>"; a GET of that URL returns it
 *   A command before any image, or with params that are not those five values, gets a line starting
 *   "Remote OCRServer - Error" and no file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class OcrServer {

    static final String PATH = "/servlet/ocrserver_caller";
    static final String ERROR = "Remote OCRServer - Error: ";

    static volatile BufferedImage image;
    static final Map<String, String> results = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, OcrServer::handle);
        server.start();
        System.out.println("OCR server stand-in listening on http://localhost:" + port + PATH);
    }

    static void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String answer;
        if ("GET".equals(ex.getRequestMethod())) {
            answer = results.get(ex.getRequestURI().getPath());
            if (answer == null) {
                status = 404;
                answer = "No such result\n";
            }
        } else if ("Image".equals(type)) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(body));
            if (img == null) {
                answer = ERROR + "the upload is not an image\n";
            } else {
                image = img;
                answer = "Image received: " + body.length + " bytes\n";
            }
        } else if ("OCRCommand".equals(type)) {
            answer = command(new String(body, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("Host"));
        } else {
            answer = ERROR + "unknown request type " + type + "\n";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Writes the result text for a command and answers with the line that names its URL. */
    static String command(String body, String host) {
        BufferedImage img = image;
        if (img == null) return ERROR + "no image was uploaded before the command\n";
        String params = URLDecoder.decode(body.startsWith("params=") ? body.substring(7) : body,
                StandardCharsets.UTF_8).trim();
        // The file name may hold spaces: the last four values are the numbers.
        String[] v = params.split(" ");
        String usage = ERROR + "expected name hspace vspace letterht whitethshld, got: " + params + "\n";
        if (v.length < 5) return usage;
        int[] n = new int[4];
        try {
            for (int i = 0; i < 4; i++) n[i] = Integer.parseInt(v[v.length - 4 + i]);
        } catch (NumberFormatException e) {
            return usage;
        }
        String text = "OCR server stand-in: no OCR was done.\n"
                + "File name: " + String.join(" ", Arrays.copyOf(v, v.length - 4)) + "\n"
                + "Image size: " + img.getWidth() + " x " + img.getHeight() + "\n"
                + "Horizontal space between text blocks: " + n[0] + "\n"
                + "Vertical space between text blocks: " + n[1] + "\n"
                + "Letter height: " + n[2] + "\n"
                + "White threshold: " + n[3] + "\n";
        String path = PATH + "/result" + (results.size() + 1) + ".txt";
        results.put(path, text);
        return "##FileName=http://" + host + path + "\n";
    }
}

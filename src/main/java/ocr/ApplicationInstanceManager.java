package ocr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Keeps the application to one running instance. The first instance listens on a port of the
 * loopback address; a later one finds it there, announces itself and is told to exit.
 */
public class ApplicationInstanceManager {

    /**
     * Both the running instance and a later one use this port on the loopback address, so two
     * builds only find each other if they agree on it.
     */
    static final int SINGLE_INSTANCE_NETWORK_PORT = 44331;
    static final String SINGLE_INSTANCE_SHARED_KEY = "$$NewInstance$$";

    private static ApplicationInstanceListener instanceListener;

    /**
     * @return true when this is the first instance, false when another one is already running
     */
    public static boolean registerInstance() {
        // Binding and connecting only on loopback keeps the port out of reach of other hosts, and
        // both sides use the same address.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            // Only one process can bind the port, so a BindException here means another instance
            // already holds it.
            final ServerSocket socket = new ServerSocket(SINGLE_INSTANCE_NETWORK_PORT, 10, loopback);
            Thread listener = new Thread(new Runnable() {
                public void run() {
                    // Connections are served one at a time until the socket is closed.
                    while (!socket.isClosed()) {
                        try (Socket client = socket.accept();
                             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
                            // readLine gives null when a client sends nothing, and equals(null) is
                            // false, so such a connection is ignored.
                            if (SINGLE_INSTANCE_SHARED_KEY.equals(in.readLine()))
                                fireNewInstance();
                        } catch (IOException e) {
                            // A failure on one connection is printed and the loop goes on to
                            // accept the next.
                            System.out.println("Single instance listener: " + e.getMessage());
                        }
                    }
                }
            }, "ApplicationInstanceManager");
            // As a daemon thread the listener does not keep the JVM alive once the application's
            // other threads have ended.
            listener.setDaemon(true);
            listener.start();
            return true;
        } catch (BindException e) {
            // The port is taken: tell the instance that holds it about this one.
            try (Socket client = new Socket(loopback, SINGLE_INSTANCE_NETWORK_PORT);
                 PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
                // The writer flushes on println, and the line ending it sends is what the reader's
                // readLine waits for.
                out.println(SINGLE_INSTANCE_SHARED_KEY);
            } catch (IOException ce) {
                System.out.println("Cannot reach the running instance: " + ce.getMessage());
            }
            // The port is taken, so this instance must not run, even if the notice could not be
            // delivered.
            return false;
        } catch (IOException e) {
            System.out.println("Cannot open the single instance port: " + e.getMessage());
            // Any other failure to open the port lets this instance run as the first.
            return true;
        }
    }

    /**
     * The listener is a single slot, so a later call replaces the earlier listener.
     */
    public static void setApplicationInstanceListener(ApplicationInstanceListener listener) {
        instanceListener = listener;
    }

    /**
     * This runs on the listener thread, not the Swing event thread. With no listener set, the
     * notice is dropped.
     */
    private static void fireNewInstance() {
        if (instanceListener != null) instanceListener.newInstanceCreated();
    }
}

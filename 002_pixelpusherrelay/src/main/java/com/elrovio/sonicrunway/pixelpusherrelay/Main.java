/*
 * Reads the gate count and pixels per gate from the command line and checks their ranges. It then
 * builds a TCP server socket, a ScreenReceiver polled on a timer, and a cached thread pool. The
 * main thread accepts clients in a loop, giving each socket a ScreenServerWorker that reads the
 * one shared receiver. A shutdown hook calls close, and the closed server socket makes the blocked
 * accept throw, which ends the loop.
 */
package com.elrovio.sonicrunway.pixelpusherrelay;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

/**
 * The main program.
 *
 */
public class Main implements Closeable {

    static {
        // Log lines read as logger name, date, bracketed level, message and any exception. This is
        // set in a static block so the format is in place before the logger below is first used.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%3$s: %1$tc [%4$s] %5$s%6$s%n");
        // Set here, before any socket is opened, so the server socket below uses IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
    }

    private static final Logger logger = Logger.getLogger(Main.class.getName());

    /**
     * This becomes the timer period by integer division: 1000/60 gives 16 ms, so the screen is
     * refreshed about 62 times per second.
     */
    private static final int FRAME_RATE = 60;
    private static final int PORT = 11123;

    private ServerSocket server;
    private ScreenReceiver screenRcv;
    private ExecutorService executor;

    /** Creates the server socket, the screen receiver and the worker pool. */
    private Main(int gates, int pixelsPerGate) throws IOException {
        logger.info("Gates: " + gates + ", Pixels per gate: " + pixelsPerGate);

        server = new ServerSocket(PORT);
        logger.info("Listening for screen connections: port " + PORT);

        try {
            // Pixels per gate become the screen width and gates become its height. If the receiver
            // fails, the server socket is closed before rethrowing so the port is not left bound.
            screenRcv = new ScreenReceiver(1000/FRAME_RATE, pixelsPerGate, gates);
        } catch (IOException ex) {
            logger.severe("Error creating ScreenReceiver");
            try {
                server.close();
            } catch (IOException ex1) {
                logger.log(Level.WARNING, "Error closing server socket", ex1);
            }
            throw ex;
        }

        executor = Executors.newCachedThreadPool();
    }

    /**
     * Entry point of the application.
     *
     * @param args the command-line arguments
     */
    public static void main(String[] args) {
        System.out.println();
        System.out.println("PixelPusherRelay v1.1.0.");
        System.out.println("PixelPusherRelay emulates a PixelPusher and sends frames to clients over TCP.");
        System.out.println("This was designed for the Sonic Runway project at Burning Man 2016.");
        System.out.println("Copyright (C) 2016  Alex Morgan");
        System.out.println();

        // Parse options
        OptionParser parser = new OptionParser();

        parser
                .accepts("gates", "Total number of gates, in the range 0-255")
                .withRequiredArg().required().ofType(Integer.class);
        parser
                .accepts("pixels_per_gate", "Pixels per gate, in the range 0-480")
                .withRequiredArg().required().ofType(Integer.class);
        // Marked as help, so its presence lifts the required checks on the other two options.
        parser
                .accepts("help", "Options help")
                .forHelp();

        int gates, pixelsPerGate;

        // A missing or non-integer option throws OptionException, which is handled below by
        // printing the help and exiting with status 1.
        try {
            final OptionSet opts = parser.parse(args);

            // Just print the help and quit
            if (opts.has("help")) {
                try {
                    parser.printHelpOn(System.out);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                return;
            }

            // Get the relevant ones
            gates = (Integer)opts.valueOf("gates");
            // Zero is allowed for either count; it gives an empty screen, so clients get only the
            // size header.
            if (gates < 0 || 255 < gates) {
                logger.severe("gates out of the range [0, 255]: " + gates);
                System.exit(1);
                return;
            }
            pixelsPerGate = (Integer)opts.valueOf("pixels_per_gate");
            if (pixelsPerGate < 0 || 480 < pixelsPerGate) {
                logger.severe("pixels_per_gate out of the range [0, 480]: " +
                        pixelsPerGate);
                System.exit(1);
                return;
            }
        } catch (OptionException ex) {
            System.out.println("Options: " + ex.getMessage());
            System.out.println();
            try {
                parser.printHelpOn(System.out);
            } catch (IOException ex1) {
                throw new RuntimeException(ex1);
            }
            System.exit(1);
            // This return keeps gates and pixelsPerGate definitely assigned below, since the
            // compiler does not know that System.exit never returns.
            return;
        }

        try {
            final Main p = new Main(gates, pixelsPerGate);

            // Add a shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    p.close();
                }
            });

            p.start();

        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error creating program", ex);
        }
    }

    /**
     * Runs on the calling thread. The interrupt is checked only between connections, so the loop
     * in practice ends when close shuts the server socket and accept throws.
     */
    private void start() {
        Thread thread = Thread.currentThread();
        try {
            while (!thread.isInterrupted()) {
                logger.fine("Waiting for connection...");
                Socket socket = server.accept();
                logger.info("Accepted connection: " + socket);
                executor.execute(new ScreenServerWorker(socket, screenRcv));
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error listening for connections", ex);
        }
    }

    @Override
    public void close() {
        // Workers are interrupted first, then the timer and PixelPusher server are stopped, then
        // the listening socket is closed.
        executor.shutdownNow();
        screenRcv.close();
        try {
            server.close();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Error closing server socket", ex);
        }
    }
}

/*
 * Runs a TCP relay that listens on a fixed port and hands each accepted socket to a
 * ScreenServerWorker on a cached thread pool. All workers share one ScreenReceiver, which
 * refreshes its screen on a timer at the frame rate. The server socket binds when the object is
 * created, before the constructor body runs. A shutdown hook calls close, which interrupts the
 * workers, stops the receiver and closes the server socket.
 */
package com.elrovio.sonicrunway;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main program class.
 */
public class Main implements Closeable {
    private static final Logger logger;

    /**
     * Integer division gives a receive period of 1000 / 60 = 16 ms.
     */
    private static final int FRAME_RATE   = 60; // Frames per second
    /**
     * The screen holds 277 × 33 = 9141 pixels.
     */
    private static final int PIXELS_PER_GATE = 277;
    private static final int GATE_COUNT   = 33;

    private static final int PORT     = 11_123;

    /**
     * Binding here means a port conflict throws out of the constructor before the receiver is
     * made.
     */
    private ServerSocket server   = new ServerSocket(PORT);
    private ScreenReceiver    screenRcv;
    private ExecutorService   executor;

    static {
        // The format prints the logger name, the date, the level, the message and any throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%3$s: %1$tc [%4$s] %5$s%6$s%n");

        // This is set in the static block before any socket exists, so that it takes effect.
        System.setProperty("java.net.preferIPv4Stack", "true");

        logger = Logger.getLogger(Main.class.getName());
    }

    // Main program entry point; constructs and runs Main
    public static void main(String[] args) {
        System.out.println();
        System.out.println("PixelPusherRelay v1.0.");
        System.out.println("PixelPusherRelay emulates a PixelPusher and sends frames to clients " +
                "over TCP.");
        System.out.println("This was designed for the Sonic Runway project at Burning Man 2016.");
        System.out.println("Copyright (C) 2016  Jordan Sample");
        System.out.println();

        final Main p;
        try {
            p = new Main();

            // Shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override public void run() {
                    try {
                        p.close();
                    } catch (IOException ex) {
                        logger.log(Level.WARNING, "Error closing program during shutdown", ex);
                    }
                }
            });

            // This blocks until accepting a connection fails.
            p.start();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error creating program", ex);
        }
    }


    /**
     * Creates a new, empty Main.
     */
    private Main() throws IOException {
        logger.info("Listening for screen connections: port " + PORT);

        try {
            screenRcv = new ScreenReceiver(1000 / FRAME_RATE, PIXELS_PER_GATE, GATE_COUNT);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error creating ScreenReceiver", ex);
            try {
                server.close();
            } catch (IOException ex2) {
                logger.log(Level.WARNING, "Error closing server socket", ex2);
            }
            // The rethrow sends the failure to main, which logs it; no shutdown hook has been
            // registered yet.
            throw ex;
        }

        executor = Executors.newCachedThreadPool();
    }


    /**
     * Blocks while waiting for and servicing client requests.
     */
    private void start() {
        Thread thread = Thread.currentThread();
        try {
            while (!thread.isInterrupted()) {
                logger.fine("Waiting for connection...");
                // When close shuts the socket from the hook, this throws, which ends the loop.
                Socket socket = server.accept();
                logger.info("Accepted connection: " + socket);
                executor.execute(new ScreenServerWorker(socket, screenRcv));
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error listening for connections", ex);
        }
    }


    // Closes the program
    @Override
    public void close() throws IOException {
        // The interrupt stops each worker at its next check between commands.
        executor.shutdownNow();
        screenRcv.close();

        try {
            server.close();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Error closing server socket", ex);
        }
    }
}

/*
 * Serves one client connection with a one-byte request protocol. Each 0 byte gets a reply holding
 * the screen width and height as 4-byte big-endian integers, followed by every pixel as three RGB
 * bytes. Other bytes are ignored, and end of stream ends the worker.
 */
package com.elrovio.sonicrunway.pixelpusherrelay;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A worker that takes care of one socket.
 *
 */
final class ScreenServerWorker implements Runnable {

    private static final Logger logger;

    static {
        logger = Logger.getLogger(ScreenServerWorker.class.getName());
    }

    private Socket socket;
    private ScreenReceiver rcv;

    ScreenServerWorker(Socket socket, ScreenReceiver rcv) {
        this.socket = socket;
        this.rcv = rcv;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        try (final Socket socket = ScreenServerWorker.this.socket) {
            try (final InputStream in = socket.getInputStream()) {
                try (final OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
                    final int screenW = rcv.getScreenWidth();
                    final int screenH = rcv.getScreenHeight();
                    // Sized from the same receiver, so the length check in getScreen always passes
                    // and a fresh snapshot is copied on each request.
                    final int[] screen = new int[screenW*screenH];

                    while (!thread.isInterrupted()) {
                        switch (in.read()) {
                            case 0:  // Send screen pixels
                                rcv.getScreen(screen);
                                // write(int) keeps only the low 8 bits, so these shifts send
                                // big-endian bytes: a width of 480 goes out as 00 00 01 E0.
                                out.write(screenW >> 24);
                                out.write(screenW >> 16);
                                out.write(screenW >> 8);
                                out.write(screenW);
                                out.write(screenH >> 24);
                                out.write(screenH >> 16);
                                out.write(screenH >> 8);
                                out.write(screenH);
                                // Alpha is dropped, so the gray 0xff808080 is sent as 80 80 80. A
                                // 480 by 255 screen gives 8 + 367200 = 367208 bytes.
                                for (int p: screen) {
                                    out.write(p >> 16);
                                    out.write(p >> 8);
                                    out.write(p);
                                }
                                // The stream is buffered, so this flush is needed for the reply to
                                // reach the client.
                                out.flush();
                                break;

                            case -1:
                                logger.info("Socket closed: " + socket);
                                return;
                        }
                    }
                }
            }

        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error communicating with socket", ex);
        }
    }
}

package com.elrovio.sonicrunway;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Screen server worker commands:
 *   0 - sends the full screen as RGB values as (length:int, (r, g, b)+)
 */
final class ScreenServerWorker implements Runnable {
    private static final Logger logger = Logger.getLogger(ScreenServerWorker.class.getName());

    private Socket socket;
    private ScreenReceiver rcv;

    /**
     * Creates a new {@link ScreenServerWorker}.
     * <p>
     * @param  socket  socket
     * @param  rcv     reference to the screen receiver
     */
    ScreenServerWorker(Socket socket, ScreenReceiver rcv) {
        this.socket = socket;
        this.rcv = rcv;
    }

    // Reads commands from the socket and writes the responses
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        // Try-with-resources closes the socket on every exit path, including errors.
        try (Socket client = socket) {
            try (InputStream in = client.getInputStream();
                 OutputStream out = new BufferedOutputStream(client.getOutputStream())) {
                // Allocated once per connection and reused for every request.
                int[] screen = new int[rcv.getScreenSize()];
                while (!thread.isInterrupted()) {
                    int cmd = in.read();
                    // read() returns -1 at end of stream, meaning the client closed the
                    // connection.
                    if (cmd < 0) {
                        logger.info("Socket closed: " + socket);
                        break;
                    }

                    switch (cmd) {
                        case 0:
                            // Get a copy of the screen
                            rcv.getScreen(screen);
                            // Format is length:int, (r, g, b)+
                            // - Write the length first
                            // - Write each pixel into the output buffer
                            out.write(screen.length >> 24);
                            out.write(screen.length >> 16);
                            out.write(screen.length >> 8);
                            out.write(screen.length);
                            for (int i = 0; i < screen.length; i++) {
                                // The top (alpha) byte is dropped; gray 0xff808080 goes out as 80
                                // 80 80. One frame is 4 + 3 * 9141 = 27427 bytes.
                                out.write(screen[i] >> 16);
                                out.write(screen[i] >> 8);
                                out.write(screen[i]);
                            }
                            // Flushed once per response because the stream is buffered.
                            out.flush();
                            break;

                        // Unknown commands get no reply; the client must not wait for one.
                        default:
                            // Unknown command
                            break;
                    }
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error communicating with socket", ex);
        }
    }
}

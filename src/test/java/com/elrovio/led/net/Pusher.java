package com.elrovio.led.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Acts as the lighting program in the tests: it hears discovery packets and
 * sends Pixels packets.
 */
public final class Pusher {
    /** The PixelPusher discovery port. */
    private static final int DISCOVERY_PORT = 7331;

    /** The PixelPusher port for Pixels packets. */
    private static final int PIXELS_PORT = 9897;

    /** The longest wait of a test, milliseconds. */
    private static final long TIMEOUT = 4000;

    private Pusher() {
    }

    /**
     * Opens a socket that hears discovery packets, for a bounded time.
     *
     * @return the socket
     * @throws SocketException if the port can't be bound
     */
    public static DatagramSocket discoverySocket() throws SocketException {
        // The fixed port allows one discovery socket at a time. A second bind throws.
        DatagramSocket socket = new DatagramSocket(DISCOVERY_PORT);
        // Makes receive throw SocketTimeoutException instead of blocking forever.
        socket.setSoTimeout((int) TIMEOUT);
        return socket;
    }

    /**
     * Waits for the next discovery packet.
     *
     * @param socket a socket from {@link #discoverySocket()}
     * @return the packet's bytes
     * @throws IOException if none arrives in time
     */
    public static byte[] awaitDiscovery(DatagramSocket socket) throws IOException {
        // A longer datagram is cut to 1500 bytes.
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        socket.receive(packet);
        // Only the bytes received are kept, not the whole buffer.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /**
     * Builds a Pixels packet whose strips are each of one colour.
     *
     * @param seq the sequence number
     * @param stripLen the number of pixels in a strip
     * @param strips pairs of strip index and 0xRRGGBB colour
     * @return the packet's bytes
     */
    public static byte[] pixels(long seq, int stripLen, int... strips) {
        // Each pair takes one index byte and 3 bytes per pixel. For example, two pairs with
        // stripLen 2 give 4 + 2 * (1 + 6) = 18 bytes.
        ByteBuffer buf = ByteBuffer.allocate(4 + strips.length / 2 * (1 + 3 * stripLen))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Only the low 32 bits of seq are sent, little-endian.
        buf.putInt((int) seq);
        for (int i = 0; i < strips.length; i += 2) {
            buf.put((byte) strips[i]);
            for (int j = 0; j < stripLen; j++) {
                // Single bytes, so the order is R, G, B whatever the buffer's byte order.
                buf.put((byte) (strips[i + 1] >> 16))
                        .put((byte) (strips[i + 1] >> 8))
                        .put((byte) strips[i + 1]);
            }
        }
        return buf.array();
    }

    /**
     * Sends bytes to the Pixels port of the given address.
     *
     * @param socket the sending socket
     * @param to the relay's address
     * @param data the packet's bytes
     * @throws IOException if the packet can't be sent
     */
    public static void send(DatagramSocket socket, InetAddress to, byte[] data)
            throws IOException {
        socket.send(new DatagramPacket(data, data.length, to, PIXELS_PORT));
    }

    /**
     * Waits until the condition holds, a few seconds at most.
     *
     * @param condition the condition
     * @return whether it held in time
     * @throws Exception if the condition throws
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            // The condition is always tried at least once, even with no time left.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Polls every 10 ms.
            Thread.sleep(10);
        }
        return true;
    }
}

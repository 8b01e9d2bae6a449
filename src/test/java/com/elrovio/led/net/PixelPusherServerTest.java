package com.elrovio.led.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

import org.junit.Test;

/**
 * Tests the discovery packets and the Pixels rules of {@link PixelPusherServer}.
 * These run on the stand-in LAN, where the host name resolves to an
 * interface with a MAC address.
 */
public class PixelPusherServerTest {
    /** The number of pixels in a strip. */
    private static final int STRIP_LEN = 2;

    /** The number of strips. */
    private static final int STRIP_COUNT = 3;

    /** The discovery packet and its delta sequence. */
    @Test
    public void discoveryDescribesTheInterfaceAndCountsMissedPackets() throws Exception {
        // NetworkInterface.getByInetAddress gives null when no interface has this address, and the
        // test then fails with a NullPointerException.
        InetAddress host = InetAddress.getLocalHost();
        // The discovery socket is bound before the server is made, so the earliest discovery
        // packet is not lost.
        try (DatagramSocket discovery = Pusher.discoverySocket();
             DatagramSocket pusher = new DatagramSocket();
             PixelPusherServer server = new PixelPusherServer(300, STRIP_COUNT)) {
            byte[] packet = Pusher.awaitDiscovery(discovery);
            // The expected length grows by one byte for each strip.
            assertEquals(24 + 42 + STRIP_COUNT, packet.length);
            assertArrayEquals(NetworkInterface.getByInetAddress(host).getHardwareAddress(),
                    Arrays.copyOfRange(packet, 0, 6));
            assertArrayEquals(host.getAddress(), Arrays.copyOfRange(packet, 6, 10));
            assertEquals(2, packet[10]);
            assertEquals(STRIP_COUNT, packet[24]);
            assertEquals(1, packet[25]); // (1460 - 4 - 3) / (3 * 300)
            // 300 = 1 * 256 + 44, low byte first.
            assertArrayEquals(new byte[] {44, 1}, Arrays.copyOfRange(packet, 26, 28)); // 300 LE
            // 9897 is the Pixels port that Pusher sends to, 0x26A9, low byte first.
            assertArrayEquals(new byte[] {(byte) 0xA9, 0x26}, Arrays.copyOfRange(packet, 52, 54)); // 9897 LE

            // Sequence numbers 2, 3 and 4 go missing
            Pusher.send(pusher, host, Pusher.pixels(1, 300, 0, 0));
            // Jumping from 1 to 5 leaves 5 - 1 - 1 = 3 numbers unseen.
            Pusher.send(pusher, host, Pusher.pixels(5, 300, 0, 0));
            packet = Pusher.awaitDiscovery(discovery);
            // The missed count shows up in a discovery packet sent after the two sends, as a
            // little-endian int.
            assertArrayEquals(new byte[] {3, 0, 0, 0}, Arrays.copyOfRange(packet, 36, 40));
        }
    }

    /** Discovery goes on after sends fail while the link is down. */
    @Test
    public void discoveryResumesWhenTheLinkComesBack() throws Exception {
        // The link brought down is the one that carries the local host address.
        String link = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getName();
        try (PixelPusherServer server = new PixelPusherServer(STRIP_LEN, STRIP_COUNT)) {
            setLink(link, "down");
            Thread.sleep(1500); // a send fails in this discovery period
            setLink(link, "up");
            try (DatagramSocket discovery = Pusher.discoverySocket()) {
                // This throws SocketTimeoutException, failing the test, if no discovery packet
                // comes within Pusher's timeout.
                Pusher.awaitDiscovery(discovery);
            }
        } finally {
            // The link is raised again even on failure, so later tests still have a network.
            setLink(link, "up");
        }
    }

    /** Draw, wrong lengths and strips past the last one. */
    @Test
    public void pixelsFillOnlyTheValidStrips() throws Exception {
        InetAddress host = InetAddress.getLocalHost();
        int[] pixels = new int[STRIP_LEN * STRIP_COUNT];
        try (DatagramSocket pusher = new DatagramSocket();
             PixelPusherServer server = new PixelPusherServer(STRIP_LEN, STRIP_COUNT)) {
            // One byte too long: ignored
            byte[] tooLong = Pusher.pixels(1, STRIP_LEN, 0, 0x111111);
            // Arrays.copyOf pads with a zero byte, so 4 + 1 + 3 * 2 = 11 bytes become 12. The
            // whole packet must be dropped, leaving strip 0 at zero.
            Pusher.send(pusher, host, Arrays.copyOf(tooLong, tooLong.length + 1));
            // Strip 3 is past the last strip: skipped, and strip 1 applied
            Pusher.send(pusher, host, Pusher.pixels(2, STRIP_LEN, 3, 0x222222, 1, 0x123456));

            // Polls until the first pixel of strip 1 is set.
            assertTrue(Pusher.await(() -> {
                server.draw(pixels);
                return pixels[STRIP_LEN] != 0;
            }));
            // Drawn pixels come back with alpha 0xFF over the sent 0xRRGGBB.
            assertArrayEquals(new int[] {0, 0, 0xFF123456, 0xFF123456, 0, 0}, pixels);
        }
    }

    /** One pusher at a time. */
    @Test
    public void secondSenderIsIgnoredWhileOneIsConnected() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int[] pixels = new int[STRIP_LEN * STRIP_COUNT];
        // The first sender is bound to loopback, so its source address differs from the second's.
        try (DatagramSocket first = new DatagramSocket(0, loopback);
             DatagramSocket second = new DatagramSocket();
             PixelPusherServer server = new PixelPusherServer(STRIP_LEN, STRIP_COUNT)) {
            Pusher.send(first, loopback, Pusher.pixels(1, STRIP_LEN, 0, 0x111111));
            assertTrue(Pusher.await(server::isConnected));
            // Sent while the first is connected, so strip 1 must stay zero.
            Pusher.send(second, InetAddress.getLocalHost(), Pusher.pixels(1, STRIP_LEN, 1, 0x222222));
            Pusher.send(first, loopback, Pusher.pixels(2, STRIP_LEN, 2, 0x333333));

            // Strip 2 comes from a later packet of the first sender, so once it shows, the second
            // sender's packet has had its chance.
            assertTrue(Pusher.await(() -> {
                server.draw(pixels);
                return pixels[2 * STRIP_LEN] != 0;
            }));
            assertArrayEquals(new int[] {0xFF111111, 0xFF111111, 0, 0, 0xFF333333, 0xFF333333},
                    pixels);
        }
    }

    /** The disconnect after silence. */
    @Test
    public void disconnectsAfterTwoSilentDiscoveryPeriods() throws Exception {
        try (DatagramSocket pusher = new DatagramSocket();
             PixelPusherServer server = new PixelPusherServer(STRIP_LEN, STRIP_COUNT)) {
            Pusher.send(pusher, InetAddress.getLocalHost(), Pusher.pixels(1, STRIP_LEN, 0, 0));
            assertTrue(Pusher.await(server::isConnected));
            // Both waits are bounded by Pusher's 4 s timeout.
            assertTrue(Pusher.await(() -> !server.isConnected()));
        }
    }

    /**
     * Sets a link of the stand-in LAN up or down.
     *
     * @param link the link's name
     * @param state "up" or "down"
     * @throws Exception if ip fails
     */
    private static void setLink(String link, String state) throws Exception {
        // Changing a link needs the rights to run ip. A non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder("ip", "link", "set", link, state)
                .inheritIO().start().waitFor());
    }
}

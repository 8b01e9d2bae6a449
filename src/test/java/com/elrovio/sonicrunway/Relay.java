package com.elrovio.sonicrunway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrovio.led.net.Pusher;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a relay's main in a child JVM, which inherits the stand-in LAN, and
 * reads its frames as a screen client does. In the child the host name
 * resolves to loopback, as on many Linux hosts.
 */
public final class Relay {
    /** The relay's port for screen clients. */
    private static final int SCREEN_PORT = 11123;

    /** Gray, the frame while no pusher is connected. */
    private static final int GRAY = 0x808080;

    /** The colour that the pusher sends. */
    private static final int COLOUR = 0x123456;

    private Relay() {
    }

    /**
     * Starts a main class in a child JVM with the test's class path.
     *
     * @param main the main class
     * @param log the file that takes the child's output
     * @param args the command-line arguments
     * @return the child process
     * @throws IOException if it can't be started
     */
    private static Process start(Class<?> main, File log, String... args) throws IOException {
        // The hosts file maps the parent's host name to 127.0.0.1. jdk.net.hosts.file makes the
        // child's resolver read it. The target directory must exist.
        File hosts = new File("target", "loopback-hosts");
        Files.write(hosts.toPath(), ("127.0.0.1 localhost "
                + InetAddress.getLocalHost().getHostName() + "\n").getBytes(StandardCharsets.UTF_8));
        // The child uses the same java binary and class path as the test.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts,
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged, so the returned log holds both streams.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * Runs a main class to its end, a few seconds at most.
     *
     * @param main the main class
     * @param exitCode the exit code it must give
     * @param args the command-line arguments
     * @return what it printed
     * @throws Exception if it can't be run
     */
    public static String run(Class<?> main, int exitCode, String... args) throws Exception {
        File log = File.createTempFile("relay", ".log");
        try {
            Process child = start(main, log, args);
            // Fails if the child still runs after 5 s.
            assertTrue(child.waitFor(5, TimeUnit.SECONDS));
            assertEquals(exitCode, child.exitValue());
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } finally {
            log.delete();
        }
    }

    /**
     * Starts a relay, reads its gray frame, sends it one strip as the pusher
     * and reads that strip back in its place.
     *
     * @param main the relay's main class
     * @param header the ints that must start each frame
     * @param stripLen the number of pixels in a strip
     * @param stripCount the number of strips
     * @param args the relay's command-line arguments
     * @throws Exception if a step fails
     */
    public static void check(Class<?> main, int[] header, int stripLen, int stripCount,
            String... args) throws Exception {
        InetAddress relayAddr = InetAddress.getLocalHost();
        // Unlike the log in run, this one is kept after the test.
        File log = new File("target", main.getName() + ".log");
        Process relay = null;
        // The discovery socket is open before the child starts. Its first discovery packet shows
        // the relay is up before the screen port is tried.
        try (DatagramSocket discovery = Pusher.discoverySocket();
             DatagramSocket pusher = new DatagramSocket()) {
            relay = start(main, log, args);
            Pusher.awaitDiscovery(discovery);

            try (Socket client = new Socket(relayAddr, SCREEN_PORT)) {
                client.setSoTimeout(4000);
                int[] frame = frame(client, header, stripLen * stripCount);
                int[] gray = new int[frame.length];
                Arrays.fill(gray, GRAY);
                // Before any pusher is connected, every pixel is gray.
                assertArrayEquals(gray, frame);

                Pusher.send(pusher, relayAddr, Pusher.pixels(1, stripLen, 1, COLOUR));
                // A one-slot array, since the lambda can only capture effectively final locals.
                int[][] last = new int[1][];
                assertTrue(Pusher.await(() -> {
                    last[0] = frame(client, header, frame.length);
                    return last[0][stripLen] == COLOUR;
                }));
                // Once connected, strips not sent are 0, not gray.
                int[] expected = new int[frame.length];
                Arrays.fill(expected, stripLen, 2 * stripLen, COLOUR);
                assertArrayEquals(expected, last[0]);
            }
        } finally {
            // relay is null if start threw.
            if (relay != null) {
                relay.destroy();
                relay.waitFor(5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Asks the relay for a frame with the command 0 and reads it.
     *
     * @param client the screen connection
     * @param header the ints that must start the frame
     * @param pixels the number of pixels in the frame
     * @return the pixels as 0xRRGGBB
     * @throws IOException if the frame can't be read
     */
    private static int[] frame(Socket client, int[] header, int pixels) throws IOException {
        // Each frame is asked for by one byte, 0.
        client.getOutputStream().write(0);
        // DataInputStream reads no further ahead than asked, so wrapping the stream anew on each
        // call loses no bytes.
        DataInputStream in = new DataInputStream(client.getInputStream());
        int[] ints = new int[header.length];
        for (int i = 0; i < ints.length; i++) {
            // readInt is big-endian.
            ints[i] = in.readInt();
        }
        assertArrayEquals(header, ints);
        byte[] rgb = new byte[3 * pixels];
        in.readFully(rgb);
        int[] frame = new int[pixels];
        for (int i = 0; i < pixels; i++) {
            // & 0xFF stops sign extension, since gray's 0x80 bytes are negative as Java bytes.
            frame[i] = (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | rgb[3 * i + 2] & 0xFF;
        }
        return frame;
    }
}

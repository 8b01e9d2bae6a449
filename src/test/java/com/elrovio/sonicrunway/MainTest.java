package com.elrovio.sonicrunway;

import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.Test;

/**
 * Tests relay v1.0 as a user runs it.
 */
public class MainTest {
    /** Relay v1.0 from discovery to frame. */
    @Test
    public void relaysPixelsToScreenClients() throws Exception {
        // One header int, 33 * 277 = 9141, then 33 strips of 277 pixels.
        Relay.check(Main.class, new int[] {33 * 277}, 277, 33);
    }

    /** A busy Pixels port stops the relay before it serves. */
    @Test
    public void stopsWhenThePixelsPortIsBusy() throws Exception {
        // Holding 9897 first makes the relay's bind fail. The test expects exit code 0 together
        // with the SEVERE line.
        try (DatagramSocket busy = new DatagramSocket(9897)) {
            String log = Relay.run(Main.class, 0);
            assertTrue(log, log.contains("SEVERE] Error creating program"));
        }
    }
}

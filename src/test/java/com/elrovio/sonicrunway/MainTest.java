package com.elrovio.sonicrunway;

import org.junit.Test;

/**
 * Tests relay v1.0 as a user runs it.
 */
public class MainTest {
    /** Job 1: relay v1.0 from discovery to frame. */
    @Test
    public void relaysPixelsToScreenClients() throws Exception {
        Relay.check(Main.class, new int[] {33 * 277}, 277, 33);
    }
}

package com.elrovio.sonicrunway.pixelpusherrelay;

import static org.junit.Assert.assertTrue;

import com.elrovio.sonicrunway.Relay;

import org.junit.Test;

/**
 * Tests relay v1.1.0 and its options as a user runs them.
 */
public class MainTest {
    /** Relay v1.1.0 from discovery to frame. */
    @Test
    public void relaysPixelsToScreenClients() throws Exception {
        // The header is {4, 3}, pixels_per_gate then gates, matching the options.
        Relay.check(Main.class, new int[] {4, 3}, 4, 3,
                "--gates", "3", "--pixels_per_gate", "4");
    }

    /** Help, a missing option and the ranges. */
    @Test
    public void optionsAreCheckedBeforeTheRelayStarts() throws Exception {
        String help = Relay.run(Main.class, 0, "--help");
        assertTrue(help.contains("--gates") && help.contains("--pixels_per_gate"));

        // A missing required option gives exit code 1.
        String missing = Relay.run(Main.class, 1, "--gates", "3");
        assertTrue(missing, missing.contains("Options: Missing required option(s)"));

        // Each range check is tried with the other option valid, and it gives exit code 1 and a
        // SEVERE line.
        assertTrue(Relay.run(Main.class, 1, "--gates", "256", "--pixels_per_gate", "4")
                .contains("SEVERE] gates out of the range"));
        assertTrue(Relay.run(Main.class, 1, "--gates", "3", "--pixels_per_gate", "481")
                .contains("SEVERE] pixels_per_gate out of the range"));
    }
}

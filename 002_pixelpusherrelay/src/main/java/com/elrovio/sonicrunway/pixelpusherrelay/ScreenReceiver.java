package com.elrovio.sonicrunway.pixelpusherrelay;

import com.elrovio.led.net.PixelPusherServer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically copies the pixels received by a PixelPusher server into a
 * screen buffer that clients can read.
 *
 */
final class ScreenReceiver extends TimerTask implements Closeable {

    private Timer timer;
    private PixelPusherServer ppServer;
    private final int[] screen;
    private final int screenW, screenH;

    /**
     * {@code true} if the screen has been blanked since the client disconnected.
     */
    private boolean screenBlanked;

    /**
     * stripLen is the screen width and stripCount its height, so the buffer holds
     * stripLen*stripCount pixels. Scheduling starts immediately, and a TimerTask can be scheduled
     * only once.
     */
    ScreenReceiver(long period, int stripLen, int stripCount) throws IOException {
        ppServer = new PixelPusherServer(stripLen, stripCount);
        screen = new int[stripLen*stripCount];
        screenW = stripLen;
        screenH = stripCount;

        timer = new Timer("Screen Receiver");
        timer.scheduleAtFixedRate(this, 0, period);
    }

    int getScreenWidth() {
        return screenW;
    }

    int getScreenHeight() {
        return screenH;
    }

    /**
     * Copies nothing when the length differs from width*height. The lock keeps a copy from
     * catching a half-drawn frame.
     */
    void getScreen(int[] screen) {
        if (screen.length != this.screen.length) {
            return;
        }
        synchronized (this.screen) {
            System.arraycopy(this.screen, 0, screen, 0, screen.length);
        }
    }

    @Override
    public void close() {
        timer.cancel();
        ppServer.close();
    }

    @Override
    public void run() {
        // If no client is connected, blank the screen once on the first
        // disconnected frame; the server itself is left alone.
        if (!ppServer.isConnected()) {
            if (!screenBlanked) {
                screenBlanked = true;
                synchronized (screen) {
                    Arrays.fill(screen, 0xff808080);  // ~50% gray
                }
            }
            return;
        }
        // Reset so the next disconnect blanks the screen again. This flag is only touched on the
        // timer thread.
        screenBlanked = false;
        synchronized (screen) {
            ppServer.draw(screen);
        }
    }
}

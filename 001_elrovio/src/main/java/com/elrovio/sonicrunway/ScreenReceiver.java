package com.elrovio.sonicrunway;

import com.elrovio.led.net.PixelPusherServer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives screen frames from a {@link PixelPusherServer}.
 */
final class ScreenReceiver extends TimerTask implements Closeable {
    private Timer                  timer;
    private PixelPusherServer      ppServer;
    private int[]                  screen;
    private boolean                screenBlanked;

    /**
     * Creates a new {@link ScreenReceiver}.
     * <p>
     * @param  period       receive period in ms
     * @param  stripLen     number of pixels in each strip
     * @param  stripCount   number of strips
     * @throws IOException  if there is an error while creating
     *                      the PixelPusherServer
     */
    ScreenReceiver(long period, int stripLen, int stripCount) throws IOException {
        ppServer = new PixelPusherServer(stripLen, stripCount);
        // One int per pixel across all strips, e.g. 277 * 33 = 9141 entries.
        screen = new int[stripLen * stripCount];

        timer = new Timer("Screen Receiver");
        // Starts at once (delay 0) and runs on the timer's own thread, apart from the socket
        // workers.
        timer.scheduleAtFixedRate(this, 0, period);
    }


    /**
     * Returns the size of the screen array.
     * <p>
     * @return  the size of the backing screen array
     */
    int getScreenSize() {
        return screen.length;
    }


    /**
     * Copies the current screen into the given array.
     * The array must have room for {@link #getScreenSize()}
     * RGB values.
     * <p>
     * @param  screen   screen where to copy
     */
    void getScreen(int[] screen) {
        // A wrong-sized array is ignored without error, leaving the caller's contents unchanged.
        if (screen.length != this.screen.length) {
            return;
        }

        synchronized (this.screen) {
            System.arraycopy(this.screen, 0, screen, 0, screen.length);
        }
    }


    // Closes various resources
    @Override
    public void close() {
        // The timer is cancelled first so no further frames are drawn from the server being
        // closed.
        timer.cancel();
        ppServer.close();
    }


    /**
     * Draws the current frame from the {@link PixelPusherServer} into the screen,
     * or blanks the screen to gray once while not connected.
     */
    @Override
    public void run() {
        if (!ppServer.isConnected()) {
            // Only the timer thread touches screenBlanked; gray is written once per disconnection,
            // not on every tick.
            if (!screenBlanked) {
                screenBlanked = true;
                synchronized (screen) {
                    // Gray
                    Arrays.fill(screen, 0xff808080);
                }
            }
        } else {
            screenBlanked = false;
            // Drawing holds the same lock as getScreen, so readers never copy a half-drawn frame.
            synchronized (screen) {
                ppServer.draw(screen);
            }
        }
    }
}

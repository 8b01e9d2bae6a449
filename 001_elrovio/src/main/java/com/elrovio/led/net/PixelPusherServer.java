package com.elrovio.led.net;

import com.elrovio.net.DatagramServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * A PixelPusher server. This sends advertisement packets and stores
 * display packets in an internal {@link #draw buffer}.
 */
public final class PixelPusherServer implements Closeable {
    private static final Logger logger =
            Logger.getLogger(PixelPusherServer.class.getName());

    /** The maximum payload length of a packet. */
    private static final int MAX_PACKET_PAYLOAD_SIZE = 1500 - 40;

    /** The number of bytes in the DiscoveryPacket's packet header. */
    private static final int HEADER_LEN = 24;

    /** The number of bytes in the DiscoveryPacket's payload. */
    private static final int PAYLOAD_LEN = 42;

    /** The PixelPusher discovery port. */
    private static final int DISCOVERY_PORT = 7331;

    /** The PixelPusher port for controller Pixels packets. */
    private static final int PIXELS_PORT = 9897;

    /** The datagram payload buffer containing the discovery packet. */
    private byte[] packetBuf;

    /**
     * The display buffer. This stores the final result before it gets
     * copied to {@link #pgScreen}.
     */
    private int[] screen;

    /** The output buffer. It must be locked before access. */
    private final int[] pgScreen;

    /** The pixel pusher type GUID. */
    private static final int PIXEL_PUSHER_TYPE = 2;

    /** The extra flags for the fixed size PixelPusher type. */
    private static final int PFLAG_FIXEDSIZE = 1 << 1;

    /** The discovery period, milliseconds. */
    private static final long DISCOVERY_PERIOD = 1000;

    /** The discovery ticker task. */
    private DiscoveryTicker discoveryTicker;

    /** The Pixels packet server. */
    private DatagramServer packetServer;

    /** The packet receiver instance. */
    private PacketReceiver packetReceiver;

    /** The data lock. */
    private final Object lock = new Object();

    /** The number of pixels in a strip. */
    private int stripLen;

    /** The number of strips. */
    private int stripCount;

    /**
     * The maximum number of strips per packet.
     * This is limited by {@link #MAX_PACKET_PAYLOAD_SIZE}.
     */
    private int maxStripsPerPacket;

    /** The number of discovery periods since the last packet. */
    private int discoveriesSinceLastUpdate;

    /** The broadcast address. */
    private SocketAddress broadcastAddr;

    /**
     * The connected address. This reverts to {@code null} after two
     * discovery periods without packets. Accessed under {@link #lock}.
     */
    private InetAddress connectedAddr;

    /**
     * Creates a new server with the given strip length and count.
     *
     * @param stripLen The number of pixels in a strip, [0, 480].
     * @param stripCount The number of strips, [0, 255].
     * @throws IOException if there's no network interface or if there's
     *         an error setting up the sockets.
     */
    public PixelPusherServer(int stripLen, int stripCount)
            throws IOException {
        // The range checks keep each value within its packet field: stripCount goes into one byte,
        // and stripLen into two little-endian bytes.
        if (stripCount < 0 || stripCount > 255) {
            throw new IllegalArgumentException("stripCount out of range [0, 255]: " + stripCount);
        }
        if (stripLen < 0 || stripLen > 480) {
            throw new IllegalArgumentException("stripLen out of range [0, 480]: " + stripLen);
        }

        // Strips that fit in one payload after a 4-byte header and one byte per strip. For
        // example, stripLen 480 and stripCount 8 give (1460 - 12) / 1440 = 1.
        int maxStripsPerPacket =
                (MAX_PACKET_PAYLOAD_SIZE - (4 + stripCount)) / (stripLen * 3);
        if (maxStripsPerPacket < 0 || maxStripsPerPacket > 255) {
            throw new IllegalArgumentException(
                    "Strips per packet out of range [0, 255]: " + maxStripsPerPacket);
        }
        this.stripLen = stripLen;
        this.stripCount = stripCount;
        this.maxStripsPerPacket = maxStripsPerPacket;
        // 24 header bytes, 42 fixed payload bytes, and one byte per strip. The four flag bytes
        // written last still fall inside this length.
        this.packetBuf = new byte[HEADER_LEN + PAYLOAD_LEN + stripCount];

        InetAddress localhost = InetAddress.getLocalHost();
        logger.info("Localhost: " + localhost);
        NetworkInterface iface = NetworkInterface.getByInetAddress(localhost);
        if (localhost.isLoopbackAddress()) {
            // Loopback has no MAC address: take the first interface that is up and broadcasts
            iface = null;
            // Keeps the first interface that is up and has any address with a broadcast address.
            // The iface == null test stops later matches from replacing it.
            for (NetworkInterface other : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress addrs : other.getInterfaceAddresses()) {
                    if (iface == null && other.isUp() && addrs.getBroadcast() != null) {
                        iface = other;
                    }
                }
            }
        }
        if (iface == null) {
            throw new IOException("No network interface");
        }
        logger.info("Network interface: " + iface);

        // Must run before DiscoveryTicker is built, because the ticker's packet field reads
        // packetBuf and broadcastAddr.
        initDiscoveryPacket(iface);

        // Both buffers hold stripLen * stripCount pixels. draw() copies only into an array of
        // exactly this length.
        screen = new int[stripLen * stripCount];
        pgScreen = new int[stripLen * stripCount];

        try {
            // The receiver is created before the ticker because DiscoveryTicker.run() reads
            // packetReceiver on its first tick, which has no delay.
            packetReceiver = new PacketReceiver();
            packetServer = new DatagramServer(PIXELS_PORT, packetReceiver);
        } catch (SocketException ex) {
            // close() skips null fields, so it releases only what was started before the failure.
            close();
            throw ex;
        }
        try {
            discoveryTicker = new DiscoveryTicker();
        } catch (SocketException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Returns whether the server is connected. It's considered connected
     * if a packet has been received recently.
     *
     * @return whether the server is connected
     */
    public boolean isConnected() {
        synchronized (lock) {
            return connectedAddr != null;
        }
    }

    /**
     * Updates the given array with the latest pixel data.
     *
     * @param pixels The array to update, which must be exactly the same size
     *               as the total number of pixels (that is,
     *               {@code stripLen * stripCount}).
     */
    public void draw(int[] pixels) {
        if (pixels.length != pgScreen.length) {
            return;
        }
        // pgScreen's own monitor guards the output, apart from lock. A copy therefore sees each
        // packet's strips either all before or all after the update.
        synchronized (pgScreen) {
            System.arraycopy(pgScreen, 0, pixels, 0, pgScreen.length);
        }
    }

    /**
     * Closes the server.
     * Closing null, or already closed, resources is a no-op.
     */
    @Override
    public void close() {
        if (discoveryTicker != null) {
            discoveryTicker.close();
        }
        if (packetServer != null) {
            packetServer.close();
        }
        // Cleared under lock so isConnected() reports false after close.
        synchronized (lock) {
            connectedAddr = null;
        }
        logger.info("Closed");
    }

    /**
     * Updates the discovery packet with the new data.
     *
     * @param period the new period
     * @param cumDelta the new cumulative delta
     */
    private void updateDiscoveryPacket(int period, int cumDelta) {
        // Little-endian. For example, period 0x01020304 is stored as 04 03 02 01 at payload
        // offsets 4 to 7.
        packetBuf[HEADER_LEN + 4] = (byte) (period);
        packetBuf[HEADER_LEN + 5] = (byte) (period >> 8);
        packetBuf[HEADER_LEN + 6] = (byte) (period >> 16);
        packetBuf[HEADER_LEN + 7] = (byte) (period >> 24);

        packetBuf[HEADER_LEN + 12] = (byte) (cumDelta);
        packetBuf[HEADER_LEN + 13] = (byte) (cumDelta >> 8);
        packetBuf[HEADER_LEN + 14] = (byte) (cumDelta >> 16);
        packetBuf[HEADER_LEN + 15] = (byte) (cumDelta >> 24);
    }

    /**
     * Initializes the discovery packet with the current configuration.
     *
     * @param iface the network interface
     */
    private void initDiscoveryPacket(NetworkInterface iface)
            throws SocketException {
        // Zero the packet

        Arrays.fill(packetBuf, 0, packetBuf.length, (byte) 0);

        // Start with the MAC address

        byte[] macAddr = iface.getHardwareAddress();
        if (macAddr != null) {
            // The MAC fills bytes 0 to 5, and the IPv4 address follows at 6 to 9.
            if (macAddr.length != 6) {
                throw new IllegalArgumentException(
                        "Need 6-byte MAC address: " + Arrays.toString(macAddr));
            }
            System.arraycopy(macAddr, 0, packetBuf, 0, macAddr.length);
        } else {
            throw new IllegalArgumentException("Null MAC address");
        }

        // Next the IPv4 address and broadcast address

        byte[] ipAddr = null;
        // Only the first IPv4 address is used, and its broadcast address becomes the discovery
        // target.
        for (InterfaceAddress addrs : iface.getInterfaceAddresses()) {
            byte[] bytes = addrs.getAddress().getAddress();
            if (bytes.length == 4) {
                ipAddr = bytes;
                broadcastAddr = new InetSocketAddress(
                        addrs.getBroadcast(), DISCOVERY_PORT);
                logger.info("Broadcasting to " + broadcastAddr + " (interface " + addrs + ")");
                break;
            }
        }
        if (ipAddr != null) {
            // Assume BE, network byte order
            System.arraycopy(ipAddr, 0, packetBuf, 6, ipAddr.length);
        } else {
            throw new IllegalArgumentException(
                    "No IPv4 address for interface: " + iface);
        }

        // Header

        packetBuf[10] = (byte) (PIXEL_PUSHER_TYPE);

        packetBuf[18] = (byte) 121;
        packetBuf[19] = (byte) 0;

        // Payload

        packetBuf[HEADER_LEN + 0] = (byte) (stripCount);
        packetBuf[HEADER_LEN + 1] = (byte) (maxStripsPerPacket);

        // This is LE
        packetBuf[HEADER_LEN + 2] = (byte) (stripLen);
        packetBuf[HEADER_LEN + 3] = (byte) (stripLen >> 8);

        // Little-endian port. 9897 is 0x26A9, so it is written as A9 26.
        packetBuf[HEADER_LEN + 28] = (byte) (PIXELS_PORT);
        packetBuf[HEADER_LEN + 29] = (byte) (PIXELS_PORT >> 8);

        // Flags follow the per-strip bytes
        int pflags = 0;
        // The flags sit after one byte per strip. With stripCount 0 they occupy payload offsets 30
        // to 33.
        packetBuf[HEADER_LEN + 30 + stripCount] = (byte) (pflags);
        packetBuf[HEADER_LEN + 31 + stripCount] = (byte) (pflags >> 8);
        packetBuf[HEADER_LEN + 32 + stripCount] = (byte) (pflags >> 16);
        packetBuf[HEADER_LEN + 33 + stripCount] = (byte) (pflags >> 24);
    }

    /**
     * Runs on the DatagramServer thread. strips is sized from maxStripsPerPacket, which the
     * constructor sets before creating this receiver.
     */
    private final class PacketReceiver implements DatagramServer.PacketReceiver {
        /** The strip indices. */
        private int[] strips = new int[maxStripsPerPacket];

        /** The last sequence number. */
        private long lastSeq;

        /**
         * The time taken to process the last used packet.
         * The unit is nanoseconds.
         */
        long updatePeriod;

        /** Cumulative packet delta across updatePeriod. */
        int cumDelta;

        /** Stores the current state and resets for the next period. */
        private void reset() {
            // Increase the number of discoveries (or intervals) since a
            // packet was received
            discoveriesSinceLastUpdate++;

            // Reset anything that accumulates
            cumDelta = 0;

            // After no packets for two discovery periods, disconnect from
            // the previous PixelPusher
            if (discoveriesSinceLastUpdate >= 2) {
                // Called only from DiscoveryTicker.run() with lock held. The second tick without a
                // used packet drops the connection.
                if (connectedAddr != null) {
                    connectedAddr = null;
                    logger.info("Disconnected");
                }
                updatePeriod = 0;
            }
        }

        /**
         * Returns the number of strips in the packet.
         *
         * @param len the packet length
         * @return the strip count
         */
        private int stripsInPacket(int len) {
            // Each strip takes 1 index byte plus 3 bytes per pixel. For example, with stripLen 100
            // a 606-byte packet holds (606 - 4) / 301 = 2 strips.
            return (len - 4) / (1 + stripLen * 3);
        }

        @Override
        public void packetReceived(DatagramPacket packet) {
            long time = System.nanoTime();

            byte[] data = packet.getData();
            int off = packet.getOffset();
            // Layout: a 4-byte sequence number, then whole strips. Any other length is dropped
            // before it touches shared state.
            int len = packet.getLength();

            // Ignore packets that are the wrong size
            if ((len - 4) % (1 + stripLen * 3) != 0) {
                return;
            }

            // lock guards connectedAddr, cumDelta, updatePeriod, screen and the idle counter, all
            // of which the ticker also reads or resets.
            synchronized (lock) {
                // Update the record of the PixelPusher producing data
                if (processPacket(packet.getAddress(), data, off, len)) {
                    // Time to process the packet
                    updatePeriod = System.nanoTime() - time;
                }
            }
        }

        /**
         * Processes a packet.
         *
         * @param packetAddr the address from which the packet arrived
         * @param data the packet data
         * @param off the packet offset
         * @param len the packet length
         * @return whether the packet was used
         */
        private boolean processPacket(
                InetAddress packetAddr, byte[] data, int off, int len) {
            // Track the connection
            if (connectedAddr == null) {
                // After a disconnect, whichever sender arrives first becomes the only accepted
                // source.
                connectedAddr = packetAddr;
                discoveriesSinceLastUpdate = 0;

                logger.info("Connected to " + connectedAddr);
            } else if (!connectedAddr.equals(packetAddr)) {
                // Ignore packets from other PixelPushers
                return false;
            }

            // All quantities are little endian

            // Sequence number
            long seq = (
                    (data[off++] & 0xFF) |
                    ((data[off++] & 0xFF) << 8) |
                    ((data[off++] & 0xFF) << 16) |
                    ((data[off++] & 0xFF) << 24)) & 0xFFFFFFFFL;
            // cumDelta counts skipped sequence numbers. For example, last 10 and now 13 adds 2. An
            // equal or lower number adds nothing but still becomes lastSeq.
            if (seq > lastSeq) {
                cumDelta += seq - lastSeq - 1;
            }
            lastSeq = seq;

            // Capped because strips has only maxStripsPerPacket slots.
            int count = Math.min(stripsInPacket(len), maxStripsPerPacket);

            // Read indices and pixels into the strip buffer
            for (int i = count; --i >= 0; ) {
                // Index
                int strip = (data[off++] & 0xFF);
                // An out-of-range index is marked -1 and its pixel bytes are skipped so that off
                // stays on the next strip's index byte.
                if (strip >= stripCount) {
                    strips[i] = -1;
                    off += 3 * stripLen;
                    continue;
                }
                strips[i] = strip;

                // Read screen data into screen buffer
                int screenOff = strip * stripLen;
                for (int j = stripLen; --j >= 0; ) {
                    // Three bytes become an opaque ARGB pixel. For example, 12 34 56 becomes
                    // 0xFF123456.
                    screen[screenOff++] = 0xFF000000 |
                                          ((data[off++] & 0xFF) << 16) |
                                          ((data[off++] & 0xFF) << 8) |
                                          (data[off++] & 0xFF);
                }
            }

            // Copy the touched strips in the screen buffer over to the
            // output buffer
            synchronized (pgScreen) {
                // Only strips written by this packet are copied. Slot order matches the read loop,
                // so -1 slots are skipped.
                for (int i = count; --i >= 0; ) {
                    if (strips[i] < 0) {
                        continue;
                    }
                    int index = strips[i] * stripLen;
                    System.arraycopy(screen, index,
                            pgScreen, index,
                            stripLen);
                }
            }

            // Resetting here means reset() disconnects only after two ticks with no used packet.
            discoveriesSinceLastUpdate = 0;

            return true;
        }
    }

    /**
     * Field initializers read packetBuf and broadcastAddr, so construction must follow
     * initDiscoveryPacket.
     */
    private final class DiscoveryTicker extends TimerTask implements Closeable {
        /** The broadcast socket. */
        private DatagramSocket socket;

        /** The discovery packet buffer. */
        private DatagramPacket packet =
                new DatagramPacket(packetBuf, 0, packetBuf.length,
                                   broadcastAddr);

        /** The ticker timer. */
        private Timer timer;

        /**
         * Creates a new discovery ticker.
         */
        DiscoveryTicker() throws SocketException {
            // Sends from an unbound ephemeral port. Broadcast must be enabled before sending to
            // the broadcast address.
            socket = new DatagramSocket();
            socket.setBroadcast(true);

            timer = new Timer("Discovery Ticker");
            // The first advertisement goes out at once, then every DISCOVERY_PERIOD ms at a fixed
            // rate.
            timer.scheduleAtFixedRate(this, 0, DISCOVERY_PERIOD);
        }

        /** Closes the discovery ticker. */
        @Override
        public void close() {
            timer.cancel();
            socket.close();
        }

        @Override
        public void run() {
            int period;
            int cumDelta;
            synchronized (lock) {
                // Nanoseconds to microseconds. For example, 250000 ns gives 250.
                period = (int) (packetReceiver.updatePeriod / 1000);
                cumDelta = packetReceiver.cumDelta;

                // Read and reset under one lock hold, so each packet is counted in exactly one
                // period.
                packetReceiver.reset();
            }

            updateDiscoveryPacket(period, cumDelta);

            try {
                // Send failures are logged rather than thrown, because an exception escaping a
                // TimerTask ends the Timer thread and all later ticks.
                socket.send(packet);
            } catch (IOException ex) {
                logger.warning("Error sending discovery packet: " + ex);
            }
        }
    }
}

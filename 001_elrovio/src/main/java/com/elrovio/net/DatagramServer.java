package com.elrovio.net;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * A DatagramServer simply receives packets on a datagram socket.
 */
public final class DatagramServer implements Closeable {
    /** The logger. */
    private static final Logger logger =
            Logger.getLogger(DatagramServer.class.getName());

    /** The event loop thread. */
    private Future<?> eventLoopFuture;

    /** The thread. */
    private ExecutorService executor;

    /** The socket. */
    private DatagramSocket socket;

    /** The packet receiver. */
    private PacketReceiver receiver;

    /** The packet data buffer. */
    private byte[] data = new byte[65536];

    /** The packet container. */
    private DatagramPacket packet = new DatagramPacket(data, data.length);

    /**
     * An interface for receiving packets as they arrive.
     */
    public interface PacketReceiver {
        /**
         * Handles a packet.
         * <p>
         * No reference to the packet is retained.  The buffer is reused for the
         * next arriving packet.
         * </p>
         *
         * @param packet the arriving packet
         */
        void packetReceived(DatagramPacket packet);
    }

    /**
     * Whether this server is closed.
     */
    private boolean closed;

    /** Creates a new server listening on the given port. */
    public DatagramServer(int port, PacketReceiver receiver)
            throws SocketException {
        this(port, receiver, false);
    }

    /** Creates a new server listening on the given port. */
    public DatagramServer(int port, PacketReceiver receiver, boolean reuseAddress)
            throws SocketException {
        this.receiver = Objects.requireNonNull(receiver, "receiver");
        this.executor = Executors.newSingleThreadExecutor();
        // Created unbound so that SO_REUSEADDR can be set before bind, where it takes effect.
        this.socket = new DatagramSocket(null);
        this.socket.setReuseAddress(reuseAddress);
        this.socket.bind(new InetSocketAddress(port));
        logger.info("Listening for datagram packets: port " + port);
        start();
    }

    /** The event loop thread runnable. */
    private final class EventLoop implements Runnable {
        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            while (!currentThread.isInterrupted()) {
                try {
                    // Blocks until a packet arrives. Closing the socket makes this throw, which
                    // ends the loop.
                    socket.receive(packet);
                } catch (IOException ex) {
                    return;
                }
                // The same packet and buffer are reused for every receive, so the receiver must
                // copy what it keeps. An unchecked exception here ends the loop.
                receiver.packetReceived(packet);
            }
        }
    }

    /** Starts this server. */
    private synchronized void start() {
        // The synchronization also makes sure the eventLoopFuture stays
        // visible to the client thread
        if (closed || eventLoopFuture != null) {
            // A server starts once and never after close.
            throw new IllegalThreadStateException();
        }
        eventLoopFuture = executor.submit(new EventLoop());
    }

    /**
     * Closes the server.
     * Closing an already closed server is a no-op.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set first so that a repeated close returns at once.
        closed = true;
        if (eventLoopFuture != null && !eventLoopFuture.isDone()) {
            // The socket is closed before cancelling because interrupting the thread alone does
            // not wake a blocked DatagramSocket.receive.
            socket.close();
            eventLoopFuture.cancel(true);
            executor.shutdownNow();
        }
    }
}

/*
 * Defines the contract between transports and the layers above them. A transport is told to host,
 * discover or connect, reports back through Listener, and produces a Link that moves whole
 * packets. StreamLink frames each packet as a 4-byte big-endian length followed by its bytes, over
 * any input and output stream pair. It reads on a thread of its own and passes each complete
 * packet to a Receiver, calling ended() once when the stream stops.
 */
package com.norbelio.app.nearby;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport extends AutoCloseable {
    interface Listener {
        void status(String message);

        void peer(String id, String name);

        void lost(String id);

        void confirm(String peerName, String code, Runnable accept, Runnable reject);

        void connected(Link link);

        void disconnected();
    }

    interface Link extends AutoCloseable {
        void send(byte[] packet) throws IOException;

        void receive(Receiver receiver);

        boolean authenticated();

        void close();
    }

    interface Receiver {
        void packet(byte[] packet);

        void ended();
    }

    void host();

    void discover();

    void connect(String peerId);

    @Override
    void close();

    final class StreamLink implements Link {
        private final DataInputStream input;
        private final DataOutputStream output;
        private final AutoCloseable socket;
        private volatile boolean closed;

        public StreamLink(InputStream in, OutputStream out, AutoCloseable socket) {
            this.input = new DataInputStream(in);
            this.output = new DataOutputStream(out);
            this.socket = socket;
        }

        /**
         * Always false for stream links; the link itself performs no authentication.
         */
        @Override public boolean authenticated() { return false; }

        @Override
        public void receive(Receiver receiver) {
            // Each call starts a new reader thread on the same input stream.
            new Thread(() -> {
                try {
                    while (!closed) {
                        int length = input.readInt();
                        // The 2 to 8192 bound is checked before allocation. For example, a length
                        // prefix of 100000 ends the link instead of allocating that buffer.
                        if (length < 2 || length > 8192) throw new IOException("Frame size");
                        byte[] packet = new byte[length];
                        input.readFully(packet);
                        receiver.packet(packet);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Any exception, including end of stream or a bad size, ends the loop. close()
                    // runs before ended(), so the receiver sees a link that is already closed.
                    close();
                    receiver.ended();
                }
            }, "nearby-reader").start();
        }

        @Override
        public synchronized void send(byte[] packet) throws IOException {
            if (closed || packet.length < 2 || packet.length > 8192)
                throw new IOException("Connection closed / frame size");
            output.writeInt(packet.length);
            output.write(packet);
            output.flush();
        }

        @Override public void close() {
            closed = true;
            // When the socket is a java.net.Socket, closing it also unblocks a reader waiting in
            // readInt().
            try { socket.close(); } catch (Exception ignored) { }
        }
    }
}

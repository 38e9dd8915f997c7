/*
 * Shared TCP plumbing for transports. One side listens and takes a single incoming connection, the
 * other dials an address, and either way the socket is wrapped in a StreamLink and passed to
 * listener.connected(). Blocking accept and connect calls run on a small thread pool so callers
 * return at once. The volatile closed flag and the socket and server fields let close() on another
 * thread abort whichever step is running, and stop a late success from being reported.
 */
package com.norbelio.app.nearby;

import android.app.Activity;
import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class SocketTransport implements Transport {
    final Activity activity;
    final Listener listener;
    /**
     * Shut down in close(). After that, new listen() or connectSocket() calls get a
     * RejectedExecutionException from execute().
     */
    final ExecutorService io = Executors.newFixedThreadPool(2);
    volatile Link link;
    volatile ServerSocket server;
    volatile Socket socket;
    volatile boolean closed;

    SocketTransport(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Binds synchronously so the port is known on return, then accepts in the background.
     */
    int listen(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        // accept() gives up after 120 seconds and lands in the catch, which reports a status
        // message unless the transport is closed.
        server.setSoTimeout(120_000);
        int boundPort = server.getLocalPort();
        io.execute(() -> {
            try {
                Socket accepted = server.accept();
                // Stored before the check, so a close() that runs after the check still closes it.
                socket = accepted;
                if (closed) {
                    accepted.close();
                    return;
                }
                connected(accepted);
            } catch (Exception e) {
                if (!closed) listener.status("No connection received. Stop and try Host again.");
            } finally {
                // The server is closed after the first accept or failure, so each listen() serves
                // exactly one connection.
                try { server.close(); } catch (Exception ignored) { }
            }
        });
        return boundPort;
    }

    void connectSocket(InetAddress address, int port, Network wifiNetwork) {
        io.execute(() -> {
            try {
                if (closed) return;
                Socket candidate;
                if (wifiNetwork != null) {
                    // A socket from the given network is bound to that network instead of the
                    // default route.
                    candidate = wifiNetwork.getSocketFactory().createSocket();
                } else {
                    candidate = new Socket();
                }
                // Stored before connecting, so close() can abort a connect that would otherwise
                // block for up to 12 seconds.
                socket = candidate;
                candidate.connect(new InetSocketAddress(address, port), 12_000);
                if (closed) {
                    candidate.close();
                    return;
                }
                connected(candidate);
            } catch (Exception e) {
                if (!closed) listener.status("Connection failed. Both phones must use the same channel and network.");
            }
        });
    }

    void connected(Socket accepted) throws IOException {
        accepted.setTcpNoDelay(true);
        // Reads block for at most 45 seconds; after that, a silent peer ends the StreamLink reader
        // loop.
        accepted.setSoTimeout(45_000);
        link = new StreamLink(accepted.getInputStream(), accepted.getOutputStream(), accepted);
        listener.connected(link);
    }

    @Override
    public void close() {
        closed = true;
        if (link != null) link.close();
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
        try { if (server != null) server.close(); } catch (Exception ignored) { }
        io.shutdownNow();
    }
}

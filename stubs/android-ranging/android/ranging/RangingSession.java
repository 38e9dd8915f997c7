// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

import android.ranging.oob.DeviceHandle;
import android.ranging.oob.TransportHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * start() reports onOpened and registers a receive callback on each device handle's transport;
 * the initiator then sends a hello through it, and the responder answers the hello it hears. Once
 * a session has sent and heard a hello it reports onStarted(peer, 0) once, then onResults with
 * {@link RangingManager#standInDistanceMeters} for each hello heard. Callbacks go through the
 * executor given to createRangingSession.
 */
public final class RangingSession implements AutoCloseable
{
    public interface Callback
    {
        void onOpened();

        void onOpenFailed(int reason);

        void onClosed(int reason);

        void onStarted(RangingDevice peer, int technology);

        void onStopped(RangingDevice peer, int reason);

        void onResults(RangingDevice peer, RangingData data);
    }

    private static final byte[] HELLO = {'R', 'N', 'G', '?'};
    private static final int UWB = 0;
    // Reasons reported: 1 for stop() and close(), 2 when the config has no device handle.
    private static final int REASON_LOCAL_REQUEST = 1;
    private static final int REASON_NO_PEERS = 2;

    private final class Peer implements TransportHandle.ReceiveCallback
    {
        final DeviceHandle handle;
        boolean sent;
        boolean started;

        Peer(DeviceHandle handle)
        {
            this.handle = handle;
        }

        @Override
        public void onReceiveData(byte[] data)
        {
            received(this, data);
        }

        @Override
        public void onClose()
        {
        }
    }

    private final Executor executor;
    private final Callback callback;
    private final List<Peer> peers = new ArrayList<>();
    private boolean running;
    private boolean closed;

    RangingSession(Executor executor, Callback callback)
    {
        this.executor = executor;
        this.callback = callback;
    }

    public void start(RangingPreference preference)
    {
        // A session starts at most once.
        if (running || closed || !peers.isEmpty())
            return;
        if (preference.config.handles().isEmpty())
        {
            executor.execute(() -> callback.onOpenFailed(REASON_NO_PEERS));
            return;
        }
        running = true;
        executor.execute(callback::onOpened);
        for (DeviceHandle handle : preference.config.handles())
        {
            Peer peer = new Peer(handle);
            peers.add(peer);
            handle.getTransportHandle().registerReceiveCallback(executor, peer);
            // The initiator opens the exchange; a hello replayed during registration may already
            // have been answered.
            if (preference.role == 1)
                sendHello(peer);
        }
    }

    private void sendHello(Peer peer)
    {
        if (!peer.sent)
        {
            peer.sent = true;
            peer.handle.getTransportHandle().sendData(HELLO.clone());
        }
    }

    private void received(Peer peer, byte[] data)
    {
        if (!running || !Arrays.equals(data, HELLO))
            return;
        sendHello(peer);
        RangingDevice device = peer.handle.getRangingDevice();
        if (!peer.started)
        {
            peer.started = true;
            executor.execute(() -> callback.onStarted(device, UWB));
        }
        RangingData result = new RangingData(UWB, new RangingMeasurement(
                RangingManager.standInDistanceMeters, RangingManager.standInConfidence));
        // Results still queued when stop() runs are dropped.
        executor.execute(() ->
        {
            if (running)
                callback.onResults(device, result);
        });
    }

    /** Reports onStopped for each peer that was reported started. */
    public void stop()
    {
        if (!running)
            return;
        running = false;
        for (Peer peer : peers)
            if (peer.started)
                executor.execute(() -> callback.onStopped(peer.handle.getRangingDevice(),
                        REASON_LOCAL_REQUEST));
    }

    /** Stops if needed, closes the transport handles and reports onClosed. */
    @Override
    public void close()
    {
        if (closed)
            return;
        stop();
        closed = true;
        for (Peer peer : peers)
            peer.handle.getTransportHandle().close();
        executor.execute(() -> callback.onClosed(REASON_LOCAL_REQUEST));
    }
}

/*
 * Runs an out-of-band UWB distance measurement through Android's RangingManager, with the OOB
 * messages the platform exchanges carried by the owner's Events.send and fed back through receive.
 * Outgoing data gets a one-byte prefix and incoming frames lose one. Frames that arrive before the
 * platform registers its receive callback are queued, up to eight, and flushed in order when it
 * registers. Session callbacks become status strings, and setup failure, open failure or a non-UWB
 * technology all lead to close, whose closed flag then mutes sends, receives and most status
 * reports.
 */
package com.norbelio.app.nearby;

import android.app.Activity;
import android.ranging.RangingConfig;
import android.ranging.RangingData;
import android.ranging.RangingDevice;
import android.ranging.RangingManager;
import android.ranging.RangingPreference;
import android.ranging.RangingSession;
import android.ranging.oob.DeviceHandle;
import android.ranging.oob.OobInitiatorRangingConfig;
import android.ranging.oob.OobResponderRangingConfig;
import android.ranging.oob.TransportHandle;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * OOB UWB ranging session whose out-of-band messages are carried through
 * {@link Events#send(byte[])} and {@link #receive(byte[])}.
 */
public final class UwbRanger implements AutoCloseable
{
    /**
     * Owner callbacks: send must deliver the framed bytes to the peer, which should hand them to
     * its own receive; status gets human-readable progress text.
     */
    public interface Events
    {
        void send(byte[] payload);

        void status(String message);
    }

    /**
     * Largest unframed payload sendData forwards; anything longer is dropped silently rather than
     * split, so the peer never sees it.
     */
    private static final int MTU = 3900;

    private final Activity activity;
    private final Events events;
    /**
     * Holds unframed payloads received before registerReceiveCallback runs; receive keeps it at
     * eight entries at most.
     */
    private final ArrayDeque<byte[]> waiting = new ArrayDeque<>();
    private RangingSession session;
    private TransportHandle.ReceiveCallback receive;
    private Executor receiveExecutor;
    /**
     * Set only by close and never cleared, so an instance cannot be started again after closing.
     */
    private boolean closed;

    public UwbRanger(Activity activity, Events events)
    {
        this.activity = activity;
        this.events = events;
    }

    public void start(boolean initiator, UUID device)
    {
        try
        {
            RangingManager manager = activity.getSystemService(RangingManager.class);
            // Thrown only to reach the catch below, which reports the generic failure and closes.
            if (manager == null)
                throw new IllegalStateException();
            TransportHandle transport = new TransportHandle()
            {
                @Override
                public void registerReceiveCallback(Executor executor,
                        ReceiveCallback callback)
                {
                    // Storing these makes later receive calls deliver directly instead of
                    // queueing.
                    receiveExecutor = executor;
                    receive = callback;
                    // Drains the queue oldest first onto the platform's executor, so early frames
                    // keep their arrival order.
                    while (!waiting.isEmpty())
                    {
                        byte[] frame = waiting.removeFirst();
                        executor.execute(() -> callback.onReceiveData(frame));
                    }
                }

                @Override
                public void sendData(byte[] data)
                {
                    // After close, OOB traffic to the peer stops here.
                    if (closed || data.length > MTU)
                        return;
                    // Adds one marker byte in front; receive strips exactly one leading byte, so a
                    // 10-byte payload travels as 11 bytes and arrives as 10.
                    byte[] framed = new byte[data.length + 1];
                    framed[0] = 0x34;
                    System.arraycopy(data, 0, framed, 1, data.length);
                    events.send(framed);
                }

                @Override
                public void close()
                {
                    // If the platform never registered a callback, there is nobody to notify and
                    // nothing happens.
                    if (receive != null && receiveExecutor != null)
                        receiveExecutor.execute(() -> receive.onClose());
                }
            };
            DeviceHandle handle = new DeviceHandle.Builder(
                    new RangingDevice.Builder().setUuid(device).build(), transport).build();
            // The session's callbacks are dispatched on the activity's main executor.
            session = manager.createRangingSession(activity.getMainExecutor(),
                    new RangingSession.Callback()
                    {
                        @Override
                        public void onOpened()
                        {
                            events.status("UWB session opened; negotiating with the other phone…");
                        }

                        @Override
                        public void onOpenFailed(int reason)
                        {
                            events.status("UWB could not start (" + reason
                                    + "). Check both phones’ capabilities and permissions.");
                            // close is idempotent, so a later onClosed sees closed set and adds no
                            // second message.
                            close();
                        }

                        @Override
                        public void onClosed(int reason)
                        {
                            // Muted after close, so this reports only closures that happen while
                            // the instance is still open.
                            if (!closed)
                                events.status("UWB session closed (" + reason + ").");
                        }

                        @Override
                        public void onStarted(RangingDevice peer, int technology)
                        {
                            // Technology 0 is UWB.
                            if (technology == 0)
                                events.status("Measuring UWB distance…");
                            else
                            {
                                events.status("The system selected another ranging technology; UWB is unavailable for this pair.");
                                close();
                            }
                        }

                        @Override
                        public void onStopped(RangingDevice peer, int reason)
                        {
                            if (!closed)
                                events.status("UWB measurements stopped.");
                        }

                        @Override
                        public void onResults(RangingDevice peer, RangingData results)
                        {
                            // Only UWB results with a distance are shown, and negative or
                            // non-finite values are skipped; 1.234 m prints as "1.23 m".
                            if (!closed
                                    && results.getRangingTechnology() == 0
                                    && results.getDistance() != null)
                            {
                                double meters = results.getDistance().getMeasurement();
                                if (Double.isFinite(meters) && meters >= 0)
                                    events.status(String.format(Locale.US,
                                            "UWB distance: %.2f m (measurement confidence: %d)",
                                            meters, results.getDistance().getConfidence()));
                            }
                        }
                    });
            // Only the initiator sets the 500 ms to 2 s interval range, security level and mode;
            // the responder builds its config from the handle alone.
            RangingConfig config = initiator
                    ? new OobInitiatorRangingConfig.Builder().addDeviceHandle(handle)
                            .setFastestRangingInterval(Duration.ofMillis(500))
                            .setSlowestRangingInterval(Duration.ofSeconds(2))
                            .setSecurityLevel(1)
                            .setRangingMode(1).build()
                    : new OobResponderRangingConfig.Builder(handle).build();
            // Device role: 1 for the initiator, 0 for the responder.
            session.start(new RangingPreference.Builder(
                    initiator ? 1 : 0, config).build());
        }
        catch (Exception exception)
        {
            // Any exception during setup lands here, including the null-manager case; the instance
            // is then closed for good.
            events.status("UWB could not start on this phone. Messaging remains available.");
            close();
        }
    }

    public void receive(byte[] framed)
    {
        if (closed)
            return;
        // Removes the one prefix byte that the peer's sendData added.
        byte[] data = Arrays.copyOfRange(framed, 1, framed.length);
        if (receive != null)
            receiveExecutor.execute(() -> receive.onReceiveData(data));
        else if (waiting.size() < 8)
            waiting.addLast(data);
        else
            close();
    }

    @Override
    public void close()
    {
        if (closed)
            return;
        // Set before stopping so onStopped and onClosed, if they fire, find it set and stay
        // silent.
        closed = true;
        waiting.clear();
        RangingSession current = session;
        if (current != null)
        {
            try
            {
                // Stops ranging before releasing the session; failures are swallowed so close
                // never throws to its caller.
                current.stop();
                current.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }
}

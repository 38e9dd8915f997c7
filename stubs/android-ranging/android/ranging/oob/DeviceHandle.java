// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging.oob;

import android.ranging.RangingDevice;

import java.util.Objects;

public final class DeviceHandle
{
    private final RangingDevice device;
    private final TransportHandle transport;

    private DeviceHandle(RangingDevice device, TransportHandle transport)
    {
        this.device = device;
        this.transport = transport;
    }

    public RangingDevice getRangingDevice()
    {
        return device;
    }

    public TransportHandle getTransportHandle()
    {
        return transport;
    }

    public static final class Builder
    {
        private final RangingDevice device;
        private final TransportHandle transport;

        public Builder(RangingDevice device, TransportHandle transport)
        {
            this.device = Objects.requireNonNull(device);
            this.transport = Objects.requireNonNull(transport);
        }

        public DeviceHandle build()
        {
            return new DeviceHandle(device, transport);
        }
    }
}

// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging.oob;

import android.ranging.RangingConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Its device handles are exposed to the session through {@link RangingConfig}; the interval,
 * security and mode settings are ignored.
 */
public final class OobInitiatorRangingConfig extends RangingConfig
{
    private OobInitiatorRangingConfig(List<DeviceHandle> handles)
    {
        super(handles);
    }

    public static final class Builder
    {
        private final List<DeviceHandle> handles = new ArrayList<>();

        public Builder addDeviceHandle(DeviceHandle handle)
        {
            handles.add(handle);
            return this;
        }

        public Builder setFastestRangingInterval(Duration interval)
        {
            return this;
        }

        public Builder setSlowestRangingInterval(Duration interval)
        {
            return this;
        }

        public Builder setSecurityLevel(int level)
        {
            return this;
        }

        public Builder setRangingMode(int mode)
        {
            return this;
        }

        public OobInitiatorRangingConfig build()
        {
            return new OobInitiatorRangingConfig(handles);
        }
    }
}

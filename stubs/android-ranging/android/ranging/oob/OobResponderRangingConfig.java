// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging.oob;

import android.ranging.RangingConfig;

import java.util.List;

/** Its one device handle is exposed to the session through {@link RangingConfig}. */
public final class OobResponderRangingConfig extends RangingConfig
{
    private OobResponderRangingConfig(DeviceHandle handle)
    {
        super(List.of(handle));
    }

    public static final class Builder
    {
        private final DeviceHandle handle;

        public Builder(DeviceHandle handle)
        {
            this.handle = handle;
        }

        public OobResponderRangingConfig build()
        {
            return new OobResponderRangingConfig(handle);
        }
    }
}

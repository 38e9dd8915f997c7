// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

import android.ranging.oob.DeviceHandle;

import java.util.List;

/** Base of the ranging configs; holds the device handles the session talks to. */
public abstract class RangingConfig
{
    private final List<DeviceHandle> handles;

    protected RangingConfig(List<DeviceHandle> handles)
    {
        this.handles = List.copyOf(handles);
    }

    List<DeviceHandle> handles()
    {
        return handles;
    }
}

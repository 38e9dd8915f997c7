// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

import java.util.UUID;

public final class RangingDevice
{
    private final UUID uuid;

    private RangingDevice(UUID uuid)
    {
        this.uuid = uuid;
    }

    @Override
    public String toString()
    {
        return "RangingDevice(" + uuid + ")";
    }

    public static final class Builder
    {
        private UUID uuid;

        public Builder setUuid(UUID uuid)
        {
            this.uuid = uuid;
            return this;
        }

        public RangingDevice build()
        {
            return new RangingDevice(uuid);
        }
    }
}

// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

/** The device role is not used by the stand-in. */
public final class RangingPreference
{
    final RangingConfig config;

    private RangingPreference(RangingConfig config)
    {
        this.config = config;
    }

    public static final class Builder
    {
        private final RangingConfig config;

        public Builder(int role, RangingConfig config)
        {
            this.config = config;
        }

        public RangingPreference build()
        {
            return new RangingPreference(config);
        }
    }
}

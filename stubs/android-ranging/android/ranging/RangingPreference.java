// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

/** The initiator (role 1) opens the out-of-band exchange; the responder answers it. */
public final class RangingPreference
{
    final int role;
    final RangingConfig config;

    private RangingPreference(int role, RangingConfig config)
    {
        this.role = role;
        this.config = config;
    }

    public static final class Builder
    {
        private final int role;
        private final RangingConfig config;

        public Builder(int role, RangingConfig config)
        {
            this.role = role;
            this.config = config;
        }

        public RangingPreference build()
        {
            return new RangingPreference(role, config);
        }
    }
}

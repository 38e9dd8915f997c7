// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

import android.content.Context;

import java.util.concurrent.Executor;

public final class RangingManager
{
    /** Distance, in meters, that every stand-in session reports. */
    public static double standInDistanceMeters = 1.5;

    /** Confidence reported with that distance. */
    public static int standInConfidence = 2;

    /** The context is not used. */
    public RangingManager(Context context)
    {
    }

    public RangingSession createRangingSession(Executor executor, RangingSession.Callback callback)
    {
        return new RangingSession(executor, callback);
    }
}

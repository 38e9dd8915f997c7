// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

public final class RangingData
{
    private final int technology;
    private final RangingMeasurement distance;

    RangingData(int technology, RangingMeasurement distance)
    {
        this.technology = technology;
        this.distance = distance;
    }

    public int getRangingTechnology()
    {
        return technology;
    }

    public RangingMeasurement getDistance()
    {
        return distance;
    }
}

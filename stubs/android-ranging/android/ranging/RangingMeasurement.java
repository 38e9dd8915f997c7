// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging;

public final class RangingMeasurement
{
    private final double measurement;
    private final int confidence;

    RangingMeasurement(double measurement, int confidence)
    {
        this.measurement = measurement;
        this.confidence = confidence;
    }

    public double getMeasurement()
    {
        return measurement;
    }

    public int getConfidence()
    {
        return confidence;
    }
}

// Stand-in for Android 16's ranging API (the UWB radio and platform ranging service),
// written for this app's tests on android-all 15. It measures nothing.
package android.ranging.oob;

import java.util.concurrent.Executor;

/** Out-of-band channel to the other device, provided by the app. */
public interface TransportHandle extends AutoCloseable
{
    interface ReceiveCallback
    {
        void onReceiveData(byte[] data);

        void onClose();
    }

    void registerReceiveCallback(Executor executor, ReceiveCallback callback);

    void sendData(byte[] data);

    @Override
    void close();
}

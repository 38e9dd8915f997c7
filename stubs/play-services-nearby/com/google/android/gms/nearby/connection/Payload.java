// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.nearby.connection;

import java.util.Objects;

/** Data sent over a connection. Only byte payloads exist here. */
public final class Payload {
    public interface Type {
        int BYTES = 1;
    }

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(Objects.requireNonNull(bytes, "bytes"));
    }

    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }
}

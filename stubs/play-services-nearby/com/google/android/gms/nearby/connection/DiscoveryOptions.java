// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.nearby.connection;

/** Options for startDiscovery; the strategy is kept but not used. */
public final class DiscoveryOptions {
    final Strategy strategy;

    private DiscoveryOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        private Strategy strategy = Strategy.P2P_POINT_TO_POINT;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions(strategy);
        }
    }
}

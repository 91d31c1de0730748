/*
 * Tracks the device's default network for the game. The constructor seeds the state from the
 * active network, then a registered default-network callback keeps current, connected and a
 * generation counter up to date under the gate lock. Callers poll isConnected and compare
 * getGeneration values to notice that the connection changed underneath them. holdSession and
 * releaseSession pair calls to GameConnectionService.retain and release, and close drops any held
 * session and unregisters the callback.
 */
package local.lineage2.guard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.concurrent.atomic.AtomicLong;

public final class NetworkWatch implements AutoCloseable {
    private final Context context;
    private final ConnectivityManager manager;
    /**
     * Bumped when a different default network arrives, or when one arrives after a loss. For
     * example, Wi-Fi W then cellular C gives +1, and losing C then regaining C gives one more; a
     * repeat onAvailable for the network already held leaves the count alone.
     */
    private final AtomicLong generation = new AtomicLong();
    private final Object gate = new Object();
    private Network current;
    private boolean lostSinceCurrent;
    private volatile boolean connected;
    private volatile boolean closed;
    private boolean holding;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            synchronized (gate) {
                if (current != null && (!current.equals(network) || lostSinceCurrent)) {
                    generation.incrementAndGet();
                } else if (current == null && lostSinceCurrent) {
                    generation.incrementAndGet();
                }
                current = network;
                lostSinceCurrent = false;
                connected = true;
            }
        }

        @Override
        public void onLost(Network network) {
            synchronized (gate) {
                // A loss reported for a network other than the current one is stale and ignored.
                if (current == null || current.equals(network)) {
                    connected = false;
                    lostSinceCurrent = true;
                    current = null;
                }
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            synchronized (gate) {
                if (network.equals(current)) {
                    connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }
            }
        }
    };

    public NetworkWatch(Context context) {
        this.context = context.getApplicationContext();
        manager = this.context.getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        synchronized (gate) {
            current = active;
            connected = active != null;
            lostSinceCurrent = active == null;
        }
        manager.registerDefaultNetworkCallback(callback);
    }

    public synchronized void holdSession() {
        if (closed || holding) {
            return;
        }
        GameConnectionService.retain(context, this);
        holding = true;
    }

    public synchronized void releaseSession() {
        if (!holding) {
            return;
        }
        holding = false;
        GameConnectionService.release(context, this);
    }

    public long getGeneration() {
        return generation.get();
    }

    public boolean isConnected() {
        return !closed && connected;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Closed is set before the session is released, so a racing holdSession either refuses
        // or holds before the release drops it. The unregister exception is swallowed in case the
        // callback is no longer registered.
        closed = true;
        releaseSession();
        try {
            manager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException ignored) {
        }
    }
}

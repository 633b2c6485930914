/*
 * Tracks whether the current network is metered, roaming or Wi-Fi, updating three flags from the
 * capabilities Android reports to this callback. One shared instance is created on first request
 * through getInstance.
 */
package com.calravik.retail.android.internal.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkStateMonitor extends ConnectivityManager.NetworkCallback {

    /**
     * All three flags read false until the first capabilities callback arrives.
     */
    public Boolean metered = false;
    public Boolean roaming = false;
    public Boolean wifi = false;

    public static NetworkStateMonitor sharedInstance;

    public static NetworkStateMonitor getInstance() {
        if (NetworkStateMonitor.sharedInstance == null) {
            NetworkStateMonitor.sharedInstance = new NetworkStateMonitor();
        }

        return NetworkStateMonitor.sharedInstance;
    }

    public NetworkStateMonitor() {
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);

        // Roaming and metered are the negations of the NOT_ROAMING and NOT_METERED capabilities. A
        // Wi-Fi network lacking NOT_METERED therefore reads both metered and wifi as true.
        this.roaming = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        this.metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        this.wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }

}

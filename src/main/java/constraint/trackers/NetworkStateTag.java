/*
 * Holds the network tracker's log tag and builds a NetworkStatus snapshot from a
 * ConnectivityManager. The snapshot combines the connection, validation, metering and roaming
 * state of the active network.
 */
package constraint.trackers;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import connectivity.MeteredHelper;
import logging.WorkLogger;
import netcompat.ActiveNetworkHelper;
import netcompat.CapabilitiesHelper;
import netstate.NetworkStatus;

public abstract class NetworkStateTag {
    public static final String TAG = WorkLogger.tagWithPrefix("NetworkStateTracker");

    public static final NetworkStatus getNetworkState(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network info, connected is false.
        boolean connected = networkInfo == null ? false : networkInfo.isConnected();
        boolean validated = false;
        // validated stays false when no capabilities come back or reading them throws a
        // SecurityException, which is logged rather than passed up.
        try {
            Network network = ActiveNetworkHelper.getActiveNetwork(connectivityManager);
            NetworkCapabilities networkCapabilities = CapabilitiesHelper.getCapabilities(connectivityManager, network);
            if (networkCapabilities != null) {
                validated = CapabilitiesHelper.hasCapability(networkCapabilities, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        } catch (SecurityException e) {
            String str = TAG;
            WorkLogger.get().error(str, "Unable to validate active network", e);
            validated = false;
        }
        boolean metered = MeteredHelper.isActiveNetworkMetered(connectivityManager);
        // notRoaming is true only for a known network that is not roaming, so a missing network
        // counts as roaming.
        boolean notRoaming = networkInfo != null && !networkInfo.isRoaming();
        NetworkStatus state = new NetworkStatus(connected, validated, metered, notRoaming);
        return state;
    }
}

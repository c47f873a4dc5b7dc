/*
 * Static helpers that read the clock, format byte counts with the app's context, list this
 * device's IPv4 addresses and read two plugin switches from preferences.
 */
package app.callbacks;

import android.text.format.Formatter;
import android.util.Patterns;

import cn.lanvinia.proxyevery.MainApp;

import prefs.PreferenceHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens and the services.
 */
public final class ProxyUtils {
    public static final Pattern IP_PATTERN = Patterns.IP_ADDRESS;
    public static final Pattern DOMAIN_PATTERN = Patterns.DOMAIN_NAME;

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The size is formatted through MainApp.instance, so the text follows that context's locale.
     */
    public static String formatBytes(long bytes) {
        return Formatter.formatFileSize(MainApp.instance, bytes);
    }

    /** This device's IPv4 addresses, loopback left out. */
    public static ArrayList<String> getIpAddresses() {
        ArrayList<String> addresses = new ArrayList<>();
        // A failure while walking the interfaces is swallowed, so the caller gets whatever
        // addresses were gathered so far, possibly an empty list, and never an exception.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
        }
        return addresses;
    }

    /** The plugin's cellular network mode (main screen, pref focusUseCellular). */
    public static boolean isUseCellular() {
        // An unset preference reads as false.
        return PreferenceHelper.getBoolean(MainApp.instance, "focusUseCellular", false);
    }

    /** UDP through the plugin's tunnel (main screen, pref checkSupportUdp). */
    public static boolean isSharing() {
        // An unset preference reads as false, so UDP sharing stays off by default.
        return PreferenceHelper.getBoolean(MainApp.instance, "checkSupportUdp", false);
    }
}

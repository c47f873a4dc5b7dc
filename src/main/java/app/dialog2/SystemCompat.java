/*
 * Holds static wrappers that each make one platform call: creating a high-importance notification
 * channel under a fixed id, setting a configuration's color mode, enabling unbuffered-IO detection
 * on a StrictMode builder, blocking a multicast source on a membership key, and setting POSIX file
 * permissions.
 */
package app.dialog2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.os.StrictMode;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.MembershipKey;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

public abstract class SystemCompat {
    public static NotificationChannel createNotificationChannel(String channelName) {
        // The channel id is fixed; only the user-visible name varies between calls.
        return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setColorMode(Configuration configuration, int mode) {
        configuration.colorMode = mode;
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static void blockSourceAddress(MembershipKey key, InetAddress address) throws IOException {
        // An IOException from the membership key propagates to the caller unchanged.
        key.block(address);
    }

    public static void setPosixPermissions(Path path, EnumSet permissions) throws IOException {
        // The set should hold PosixFilePermission values, and a file system without POSIX
        // attributes makes Files throw UnsupportedOperationException.
        Files.setPosixFilePermissions(path, permissions);
    }
}

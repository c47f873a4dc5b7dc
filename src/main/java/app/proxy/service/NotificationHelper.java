/*
 * Collects static one-call wrappers around platform APIs for notification channels, sticky
 * broadcasts, audio focus, canvas clipping and directory creation. Each method forwards its
 * arguments to a single framework call and keeps no state, so the methods can be called in any
 * order.
 */
package app.proxy.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class NotificationHelper {
    public static void silenceChannel(NotificationChannel ch) {
        // A null sound URI with null attributes leaves the channel with no sound.
        ch.setSound(null, null);
    }

    public static void setRedLight(NotificationChannel ch) {
        ch.setLightColor(android.graphics.Color.RED);
    }

    public static void enableBadge(NotificationChannel ch) {
        ch.setShowBadge(true);
    }

    public static void setLockscreenPublic(NotificationChannel ch) {
        // VISIBILITY_PUBLIC shows the full notification content on the lock screen.
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        // Returns null when no channel with this id is registered.
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createChannel(String id, String name) {
        // Importance and the other channel settings only take effect if they are set before the
        // channel is created through NotificationManager.
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Intent registerPrivateReceiver(Context ctx, IntentFilter filter) {
        // With a null receiver nothing is registered. The call only returns the current sticky
        // intent that matches the filter, or null if there is none.
        return ctx.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static AudioFocusRequest.Builder newAudioFocusBuilder() {
        // AUDIOFOCUS_GAIN asks for focus for an unknown length of time.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static AudioFocusRequest.Builder disallowPauseWhenDucked(AudioFocusRequest.Builder builder) {
        // With false, the system lowers the volume while ducking and does not report a focus loss
        // for the app to pause on.
        return builder.setWillPauseWhenDucked(false);
    }

    public static void noop() {
    }

    public static void enableLights(NotificationChannel ch) {
        ch.enableLights(true);
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        // Removes the rectangle from the current clip, so later drawing skips that area.
        canvas.clipOutRect(rect);
    }

    public static void abandonAudioFocus(AudioManager am, AudioFocusRequest request) {
        am.abandonAudioFocusRequest(request);
    }

    public static void createDirectories(Path dir, FileAttribute<?>[] attrs) throws IOException {
        // Creates any missing parent directories. It does nothing if the directory already exists,
        // and throws if the path exists as a file.
        Files.createDirectories(dir, attrs);
    }

    public static AudioFocusRequest.Builder acceptDelayedFocusGain(AudioFocusRequest.Builder builder) {
        // With delayed gain accepted, a focus request can return AUDIOFOCUS_REQUEST_DELAYED. The
        // request also needs a focus-change listener, or building it throws.
        return builder.setAcceptsDelayedFocusGain(true);
    }
}

/*
 * Checks the application class's startup and low-memory handling. The first test poses as the core
 * process: onCreate must install the netty logger and, within 500 ms of looper time, the core
 * crash handler. It then registers three channels in the shared ProxyStateStore and expects
 * onLowMemory to close only the one last active 31 s ago that is not marked active. tearDown
 * restores the logger factory, the crash handler and the channel set, since all three are
 * process-wide.
 */
package cn.lanvinia.proxyevery;

import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adconfig.AdLayoutMode;

import app.proxy.ChannelKeys;
import app.proxy.ChannelSession;
import app.proxy.ProxyStateStore;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.internal.logging.InternalLoggerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
    private final MainApp app = MainApp.instance;
    private final InternalLoggerFactory logging = InternalLoggerFactory.getDefaultFactory();
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @BeforeClass
    public static void storedSettings() {
        // Set before any test runs, so that the HostApp built under @Config starts with it; the
        // second test expects 5 to be in place at once.
        System.setProperty("apphost.prefs", "key_ad_show_param={\"parameter\":{\"start_open_request_second\":5}}");
    }

    @After
    public void tearDown() {
        InternalLoggerFactory.setDefaultFactory(logging);
        Thread.setDefaultUncaughtExceptionHandler(original);
        ProxyStateStore.getInstance().channels.clear();
    }

    @Test
    public void coreProcessStartAndLowMemoryClosesIdleChannels() {
        ShadowApplication.setProcessName(app.getPackageName() + ":core");
        app.onCreate();
        assertEquals("APSLogger", InternalLoggerFactory.getInstance("any").name());
        idle(500);
        assertSame(app.coreCrashHandler, Thread.getDefaultUncaughtExceptionHandler());

        long old = System.currentTimeMillis() - 31000;
        EmbeddedChannel idleChannel = channel(old, null);
        EmbeddedChannel inUse = channel(old, true);
        EmbeddedChannel recent = channel(System.currentTimeMillis(), null);
        app.onLowMemory();
        assertFalse(idleChannel.isOpen());
        assertTrue(inUse.isOpen() && recent.isOpen());
        // Only two of the three stay registered, so the closed channel also leaves the store.
        assertEquals(2, ProxyStateStore.getInstance().channels.size());
    }

    @Test
    @Config(application = AppHost.HostApp.class)
    public void storedAdSettingsAreInPlaceBeforeRemoteConfigAnswers() {
        assertEquals(5, AdLayoutMode.parameter.optInt("start_open_request_second"));
        ads.AdTestSupport.reset();
    }

    /**
     * Builds an in-memory channel whose session is stamped at lastActive, with an ACTIVE flag that
     * null leaves unset, and registers it in the store.
     */
    private static EmbeddedChannel channel(long lastActive, Boolean active) {
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.attr(ChannelKeys.SESSION).set(new ChannelSession(lastActive, "http"));
        channel.attr(ChannelKeys.ACTIVE).set(active);
        ProxyStateStore.getInstance().register(channel);
        return channel;
    }
}

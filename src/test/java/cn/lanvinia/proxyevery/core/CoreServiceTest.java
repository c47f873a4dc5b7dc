/*
 * Drives CoreService through command strings and broadcasts, using the helpers inherited from
 * ServerTestSupport. The tests cover starting and stopping the HTTP and SOCKS5 servers and the
 * text of the foreground notification. They also cover the handling of a port that cannot be bound
 * or is not a number, and the choice a service makes when it is created without a command, based
 * on the auto-start preferences. Restarts come from the restart broadcast and from a connectivity
 * change. The test subscribes itself on the default EventBus to record each StateChangeEvent, and
 * the server singletons are stopped after every test because they outlive the service.
 */
package cn.lanvinia.proxyevery.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.ServerTestSupport;
import app.proxy.Socks5Server;
import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.R;
import events.StateChangeEvent;
import prefs.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest extends ServerTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is "newState,oldState" as written by onState, so a single forwarded change shows
     * as one string.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        // Both servers bind to loopback only, which is also where answers and the client sockets
        // connect.
        PreferenceHelper.putString(app, "httpIpAddress", "127.0.0.1");
        PreferenceHelper.putString(app, "socksIpAddress", "127.0.0.1");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The first test destroys and nulls the controller itself, and the bare-start test keeps
        // its own controllers, so this may be null.
        if (controller != null) {
            controller.destroy();
        }
        // Destroying the service is not relied on alone: both singletons are stopped directly and
        // polled until neither is running.
        HttpServer.getInstance().stop();
        Socks5Server.getInstance().stop();
        waitFor(() -> !HttpServer.getInstance().running && !Socks5Server.getInstance().running);
    }

    @Subscribe
    public void onState(StateChangeEvent event) {
        states.add(event.newState + "," + event.oldState);
    }

    @Test
    public void commandsStartAndStopServersAndNotificationListsThem() throws Exception {
        int http = freePort(), socks = freePort();
        PreferenceHelper.putString(app, "httpPort", String.valueOf(http));
        PreferenceHelper.putString(app, "socksPort", String.valueOf(socks));
        // Two names in one command string start both servers, and the notification lists them in
        // that order, joined by " | ".
        command("|http||socks5|");
        CoreService service = controller.get();
        assertTrue(answers(http) && answers(socks));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Running: HTTP | SOCKS5", text(notification));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A name with a leading minus stops only that server.
        command("|-http|");
        waitFor(() -> !answers(http));
        // After the update is posted, notification id 1 lists only SOCKS5, and the service stays
        // alive because one server still runs.
        idle(500);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Running: SOCKS5", text(shadowOf(manager).getNotification(1)));
        assertFalse(shadowOf(service).isStoppedBySelf());

        command("|stop|");
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Nulled here so tearDown does not destroy the same service a second time.
        controller = null;
        waitFor(() -> !answers(socks));
    }

    @Test
    public void failedStartToastsPostsStoppedAndTurnsAutoStartOff() throws Exception {
        // Binding port 0 takes a free port from the system, and holding this socket open during
        // the command makes the HTTP server's bind on that port fail.
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress("127.0.0.1", 0));
            PreferenceHelper.putString(app, "httpPort", String.valueOf(taken.getLocalPort()));
            PreferenceHelper.putBoolean(app, "key_http_auto", true);
            command("|http|");
            idle(500);
        }
        assertEquals(app.getString(R.string.proxyEvery_server_failed), ShadowToast.getTextOfLatestToast());
        // Forwarded once to the main side as "state_change", and not again.
        assertEquals(List.of("1,2"), states);
        // The failed server's auto-start flag is turned off; the default true in the read makes a
        // missing key fail the assertion.
        assertFalse(PreferenceHelper.getBoolean(app, "key_http_auto", true));

        // A stored port that is no number fails the same way.
        PreferenceHelper.putString(app, "socksPort", "abc");
        PreferenceHelper.putString(app, "port", "abc");
        PreferenceHelper.putBoolean(app, "key_socks5_auto", true);
        PreferenceHelper.putBoolean(app, "key_shadow_auto", true);
        // Both servers fail in one command, and each one clears only its own auto-start key.
        command("|socks5||shadow|");
        assertFalse(PreferenceHelper.getBoolean(app, "key_socks5_auto", true));
        assertFalse(PreferenceHelper.getBoolean(app, "key_shadow_auto", true));
    }

    @Test
    public void bareStartStopsOrAsksForTheMarkedServers() {
        PreferenceHelper.putBoolean(app, "key_auto_start_setting", false);
        // With auto-start off, a service created with no command stops itself once 2.5 s of
        // scheduled work has run.
        ServiceController<CoreService> off = Robolectric.buildService(CoreService.class).create();
        idle(2500);
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        off.destroy();

        PreferenceHelper.putBoolean(app, "key_auto_start_setting", true);
        PreferenceHelper.putBoolean(app, "key_socks5_auto", true);
        controller = Robolectric.buildService(CoreService.class).create();
        idle(2500);
        Intent asked = shadowOf(app).getNextStartedService();
        // With auto-start on, the service starts itself again, passing the marked servers in the
        // same "|name|" form that command uses.
        assertEquals("|socks5|", asked.getStringExtra("command"));
        // Nothing came up meanwhile, so the service stops itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Cleared so the relay case below does not also ask for SOCKS5.
        PreferenceHelper.putBoolean(app, "key_socks5_auto", false);

        // The relay alone is reason enough to stay.
        RelayServer.getInstance().running = true;
        ServiceController<CoreService> relay = Robolectric.buildService(CoreService.class).create();
        idle(2500);
        assertFalse(shadowOf(relay.get()).isStoppedBySelf());
        // The relay flag lives on a singleton, so it is reset before the next test sees it.
        RelayServer.getInstance().running = false;
        relay.destroy();
    }

    @Test
    public void restartBroadcastAndNetworkChangeRestartWithNewSettings() throws Exception {
        // Three distinct ports let each restart show as the old port closing and the new one
        // answering.
        int first = freePort(), second = freePort(), third = freePort();
        PreferenceHelper.putString(app, "httpPort", String.valueOf(first));
        command("|http|");
        idle(1000);
        PreferenceHelper.putString(app, "httpPort", String.valueOf(second));
        // This is the same package-prefixed action with a "type" extra that ProxyStatus broadcasts
        // after check_restart answers 1.
        app.sendBroadcast(new Intent(app.getPackageName() + ".restart_server").putExtra("type", "http"));
        restarted(first, second);

        PreferenceHelper.putString(app, "httpPort", String.valueOf(third));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(250);
        restarted(second, third);
    }

    /**
     * Waits first for the old port to close and then, after 1 s of scheduled work, for the new
     * port to answer. The idle(0) first runs whatever the broadcast posted.
     */
    private void restarted(int from, int to) {
        idle(0);
        waitFor(() -> !answers(from));
        idle(1000);
        waitFor(() -> answers(to));
        assertTrue(HttpServer.getInstance().running);
    }

    private static String text(Notification notification) {
        // String.valueOf turns missing text into "null", so a missing text fails the equality
        // check instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}

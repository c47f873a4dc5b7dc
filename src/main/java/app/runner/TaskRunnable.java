/*
 * Carries a kind number and a target object, and when run does the one action that kind selects.
 * Kinds 1 to 6 load ads, refresh settings summaries, initialise the ads SDK, or log an auto-start
 * analytics event. Kinds 13 to 16 finish closing one proxy server: they clear its running flag and
 * post a ServerStateEvent. The SOCKS5 and relay closes also tear down static UDP channel state and
 * evict shared session caches.
 */
package app.runner;

import ads.InterstitialRetryLoader;
import ads.MainThreadNotifier;

import state.ParsedAddress;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.delegate.SessionPool;
import app.proxy.DnsServer;
import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.Socks5Server;
import app.obvevo.ObveVoServer;
import app.obvevo.UdpServer;
import app.obvevo.UdpRelay;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.SettingFragment;
import cn.lanvinia.proxyevery.autowork.APSJobService;
import cn.lanvinia.proxyevery.autowork.APSWorkManger;

import com.google.android.gms.ads.AdRequestData;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import event.ServerStateEvent;

import logging.Logger;

import org.greenrobot.eventbus.EventBus;

import relay.socks.RelayUdpServer;
import relay.socks.UdpRelaySession;

import io.netty.channel.ChannelOutboundInvoker;
import io.netty.util.concurrent.AbstractEventExecutorGroup;

/**
 * Runs one of many small actions, chosen by kind, against target. Each kind casts target to its
 * own type, so a kind paired with the wrong target throws ClassCastException when run. Any kind
 * not listed does nothing.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Only the values 1 to 6 and 13 to 16 act; any other value falls to default and returns.
     */
    public final int kind;
    public final Object target;

    /**
     * The pairing of kind and target is not checked here, so a mismatch only shows up as a
     * ClassCastException inside run.
     */
    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Marks the SOCKS5 server stopped, then clears the shared UdpServer state under its class
     * lock. ObveVoServer is stopped outside that lock, and the state event is posted last.
     */
    private final void finishCloseSocks5() {
        Socks5Server server = (Socks5Server) target;
        Logger.log("Finish Close (%s)", "socks5");
        server.running = false;

        synchronized (UdpServer.class) {
            AbstractEventExecutorGroup eventLoopGroup=null;
            ChannelOutboundInvoker udpChannel=null;

            Log.e("UDPServer","stop");
            // The channel and group are copied to locals before the static fields are nulled, so
            // they can still be closed after the fields read as cleared.
            udpChannel=UdpServer.channel;
            eventLoopGroup=UdpServer.eventLoopGroup;
            // This is the same monitor the outer block already holds, and Java monitors are
            // re-entrant, so this block enters at once.
            synchronized (UdpServer.class){
                UdpServer.channel=null;
                UdpServer.eventLoopGroup=null;
            }
            // Both the UDP relay channel cache and the shared SessionPool cache are emptied while
            // the lock is still held.
            UdpRelay.channelCache.evictAll();

            SessionPool.instance.cache.evictAll();

            // Either static field may already be null, so each teardown step is guarded on its
            // own.
            if (udpChannel != null) {
                try {
                    // Exceptions from close and from shutdown are printed and swallowed, so the
                    // group shutdown still runs and the lock is released normally.
                    udpChannel.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (eventLoopGroup != null) {
                try {
                    eventLoopGroup.shutdownGracefully();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ObveVoServer.stopServer();
        // Netty's shutdownGracefully returns without waiting, so this event may be posted before
        // the loop threads end.
        EventBus.getDefault().post(new ServerStateEvent(2, 2));
    }

    /**
     * Does the same teardown as the SOCKS5 close, but on RelayUdpServer's static fields and the
     * UdpRelaySession cache, and it does not stop ObveVoServer.
     */
    private final void finishCloseRelay() {
        RelayServer server = (RelayServer) target;
        Logger.log("Finish Close (%s)", "relay");
        server.running = false;

        synchronized (RelayUdpServer.class) {

            ChannelOutboundInvoker udpChannel=null;
            AbstractEventExecutorGroup eventLoopGroup=null;

            Log.e("RelayUDPServer","stop");
            udpChannel=RelayUdpServer.channel;
            eventLoopGroup=RelayUdpServer.eventLoopGroup;

            // Re-entrant on the monitor already held by the outer block.
            synchronized (RelayUdpServer.class){
                RelayUdpServer.channel=null;
                RelayUdpServer.eventLoopGroup=null;
            }
            UdpRelaySession.sessions.evictAll();
            SessionPool.instance.cache.evictAll();

            if (udpChannel != null) {
                try {
                    udpChannel.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (eventLoopGroup != null) {
                try {
                    eventLoopGroup.shutdownGracefully();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Every close path posts 2 as the second argument, and only the first argument differs by
        // server: 1, 2, 4 or 5.
        EventBus.getDefault().post(new ServerStateEvent(5, 2));
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                MainActivity mainActivity = ((MainActivity) target);
                // Ads are not loaded into an activity that is finishing or already destroyed.
                if (mainActivity.isDestroyed() || mainActivity.isFinishing()) {
                    return;
                }
                mainActivity.loadTopAd();
                mainActivity.loadBottomAd();
                return;
            }
            case 2: {
                SettingFragment settingFragment = ((SettingFragment) target);

                settingFragment.updateSummaries();
                return;
            }
            case 3:
                // Here target must be a Context, and the MainThreadNotifier receives the SDK's
                // completion callback.
                MobileAds.initialize((Context) target, new MainThreadNotifier());
                return;
            case 4: {
                // A new request is built on each run, and the same object goes to both the loader
                // and the load call.
                AdRequestData request = new AdRequestData(new RequestBuilder(0));

                ParsedAddress ad = ((ParsedAddress) target);

                InterstitialRetryLoader loader = new InterstitialRetryLoader(ad, request);
                try {
                    FullScreenAd.load(MainApp.instance, "ca-app-pub-0000000000000000/0000000000", request, loader);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                return;
            }
            case 5: {
                APSJobService service = (APSJobService) target;
                AutoStartScheduler instance = AutoStartScheduler.INSTANCE;
                // The enabled flag works as a one-shot: the event is logged once and the flag is
                // cleared, so later runs do nothing until something sets it true again.
                if (instance.enabled) {

                    {
                        Bundle bundle = new Bundle();
                        // The type value is the only thing that tells this job path apart from the
                        // worker path in kind 6, which logs the same event name.
                        bundle.putString("type", "job");
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(service.getApplicationContext());
                        firebaseAnalytics.logEvent("event_auto_start_by_work", bundle);
                    }

                    instance.enabled = false;
                }
                return;
            }
            case 6: {
                APSWorkManger.CheckTaskWorker worker = (APSWorkManger.CheckTaskWorker) target;
                AutoStartScheduler instance = AutoStartScheduler.INSTANCE;
                // This reads and clears the same singleton flag as kind 5, so whichever of the two
                // runs first while it is set logs the event.
                if (instance.enabled) {

                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "work");
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(worker.getApplicationContext());
                        firebaseAnalytics.logEvent("event_auto_start_by_work", bundle);
                    }

                    instance.enabled = false;
                }
                return;
            }

            case 13: {


                DnsServer server = ((DnsServer) target);
                Logger.log("Finish Close (%s)", "dns");
                // DNS and HTTP closes hold no UDP state here: they only clear the running flag and
                // post the event.
                server.running = false;

                EventBus.getDefault().post(new ServerStateEvent(4, 2));
                return;

            }
            case 14: {
                HttpServer server = ((HttpServer) target);
                Logger.log("Finish Close (%s)", "http");
                server.running = false;

                EventBus.getDefault().post(new ServerStateEvent(1, 2));
                return;
            }

            case 15: {
                finishCloseSocks5();
                return;

            }
            case 16: {
                finishCloseRelay();
                return;

            }

            default:
                return;
        }
    }
}

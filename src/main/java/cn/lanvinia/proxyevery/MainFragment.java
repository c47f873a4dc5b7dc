package cn.lanvinia.proxyevery;

import adconfig.AdLayoutMode;

import app.callbacks.ButtonClickListener;
import app.callbacks.FragmentRefresher;
import app.callbacks.PostingTimerTask;
import app.callbacks.ProxyUtils;
import app.callbacks.RestartCheckToaster;

import compat.ReceiverCompat;

import events.BusEvent;
import events.ConfigEvent;

import helper.AppHelper;

import ads.NativeAdLoader;

import proxy.ui.DelayedStartTask;
import proxy.ui.HelpPanel;
import proxy.ui.MainPanel;
import proxy.ui.ProxyPanel;
import proxy.ui.RelayPanel;

import constraint.trackers.ConstraintReceiver;

import runnables.ResultRunnable;

import app.runner.TaskRunnable;

import server.ServerStateEvent;

import app.proxy.status.ProxyStatus;

import app.proxy.TrafficCounter;

import updates.ListUpdater;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Hosts the proxy, relay, VPN option and help rows. It keeps at most one refresh Timer alive,
 * because every path that creates refreshTimer cancels the previous one first.
 */
public class MainFragment extends Fragment {
    public Timer refreshTimer;
    public ProxyPanel firstToggleRow;
    public ProxyPanel secondToggleRow;
    public ProxyPanel thirdToggleRow;
    public RelayPanel extraToggleRow;
    public MainPanel vpnOptionRow;
    public HelpPanel statusRow;
    public LinearLayout contentLayout;
    public FrameLayout topAdContainer;
    public FrameLayout bottomAdContainer;
    public ScrollView scrollContainer;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ConstraintReceiver networkReceiver = new ConstraintReceiver(3, this);

    public final FragmentRefresher pollTask = new FragmentRefresher(this, 0);

    public MainFragment() {
        Log.d("MainFragment", "init");
    }

    /**
     * Cancels the refresh timer and sets T. Unlike B(), the network receiver and the EventBus
     * subscription stay registered.
     */
    @Override
    public final void A() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
        T = true;
    }

    /**
     * Undoes both registrations made in z(), the network receiver and the EventBus subscription,
     * and stops the refresh timer.
     */
    @Override
    public final void B() {
        q().unregisterReceiver(networkReceiver);

        EventBus.getDefault().unregister(this);

        // stop refresh timer
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
        T = true;
    }

    /**
     * Writes false for the keys "ht", "s5", "ss" and "tc" under "sub_" and stops the refresh
     * timer. F() writes the same keys as true.
     */
    @Override
    public final void E() {
        T = true;
        ProxyStatus.updateStatus("sub_", new String[]{"ht", String.valueOf(false)});
        ProxyStatus.updateStatus("sub_", new String[]{"s5", String.valueOf(false)});
        ProxyStatus.updateStatus("sub_", new String[]{"ss", String.valueOf(false)});
        ProxyStatus.updateStatus("sub_", new String[]{"tc", String.valueOf(false)});

        // stop refresh timer
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    /**
     * Sets the same four keys as E() to true and redraws the rows. It then schedules
     * RestartCheckToaster after 500 ms and re-evaluates the keep-screen-on flag, which can start a
     * new refresh timer.
     */
    @Override
    public final void F() {
        T = true;

        ProxyStatus.updateStatus("sub_", new String[]{"ht", String.valueOf(true)});
        ProxyStatus.updateStatus("sub_", new String[]{"s5", String.valueOf(true)});
        ProxyStatus.updateStatus("sub_", new String[]{"ss", String.valueOf(true)});
        ProxyStatus.updateStatus("sub_", new String[]{"tc", String.valueOf(true)});

        refreshSwitchStates();

        mainHandler.postDelayed(new RestartCheckToaster(this,0), 500L);
        updateKeepScreenOn();
    }

    @Override
    public final View z(LayoutInflater layoutInflater, ViewGroup container) {
        // This subscription is paired with the unregister call in B().
        EventBus.getDefault().register(this);
        View inflate = layoutInflater.inflate(R.layout.fragment_main, container, false);

        ProxyPanel httpRow = new ProxyPanel(this.q(), inflate.findViewById(R.id.row_http_proxy));
        httpRow.updating = false;
        View httpView = httpRow.view;
        httpRow.toggleSwitch = (Switch) httpView.findViewById(2131296477);
        httpRow.firstLineText = (TextView) httpView.findViewById(2131296765);
        httpRow.secondLineText = (TextView) httpView.findViewById(2131296766);
        httpRow.thirdLineText = (TextView) httpView.findViewById(2131296767);
        httpRow.infoLayout = (LinearLayout) httpView.findViewById(2131296513);
        this.firstToggleRow = httpRow;

        ProxyPanel socksRow = new ProxyPanel(this.q(), inflate.findViewById(R.id.row_socks_proxy));
        socksRow.updating = false;
        View socksView = socksRow.view;
        socksRow.toggleSwitch = (Switch) socksView.findViewById(2131296685);
        socksRow.firstLineText = (TextView) socksView.findViewById(2131296779);
        socksRow.secondLineText = (TextView) socksView.findViewById(2131296780);
        socksRow.thirdLineText = (TextView) socksView.findViewById(2131296781);
        socksRow.infoLayout = (LinearLayout) socksView.findViewById(2131296516);
        this.secondToggleRow = socksRow;

        ProxyPanel tunnelRow = new ProxyPanel(this.q(), inflate.findViewById(R.id.row_vpn_tunnel));
        tunnelRow.updating = false;
        View tunnelView = tunnelRow.view;
        tunnelRow.toggleSwitch = (Switch) tunnelView.findViewById(2131296710);
        tunnelRow.firstLineText = (TextView) tunnelView.findViewById(2131296760);
        tunnelRow.secondLineText = (TextView) tunnelView.findViewById(2131296769);
        tunnelRow.thirdLineText = (TextView) tunnelView.findViewById(2131296775);
        tunnelRow.infoLayout = (LinearLayout) tunnelView.findViewById(2131296511);
        this.thirdToggleRow = tunnelRow;

        RelayPanel relayRow = new RelayPanel(this.q(), inflate.findViewById(R.id.row_relay));
        relayRow.updating = false;
        View relayView = relayRow.view;
        relayRow.toggleSwitch = (Switch) relayView.findViewById(2131296624);
        relayRow.firstLineText = (TextView) relayView.findViewById(2131296770);
        relayRow.secondLineText = (TextView) relayView.findViewById(2131296772);
        relayRow.thirdLineText = (TextView) relayView.findViewById(2131296774);
        relayRow.infoLayout = (LinearLayout) relayView.findViewById(2131296514);
        relayRow.optionCheck = (CheckBox) relayView.findViewById(2131296367);
        relayRow.fourthLineText = (TextView) relayView.findViewById(2131296773);
        relayRow.fifthLineText = (TextView) relayView.findViewById(2131296771);
        this.extraToggleRow = relayRow;

        View vpnView = inflate.findViewById(R.id.row_vpn_manage);
        MainPanel vpnRow = new MainPanel(this.q(), vpnView);
        vpnRow.updating = false;
        vpnRow.pending = false;
        vpnRow.delayedStartTask = new DelayedStartTask(vpnRow, 1);
        View vpnPanelView = vpnRow.view;
        vpnRow.toggleSwitch = (Switch) vpnPanelView.findViewById(2131296785);
        vpnRow.firstCheck = (CheckBox) vpnPanelView.findViewById(2131296376);
        vpnRow.infoText = (TextView) vpnPanelView.findViewById(2131296763);
        vpnRow.secondCheck = (CheckBox) vpnPanelView.findViewById(2131296377);
        vpnRow.thirdCheck = (CheckBox) vpnPanelView.findViewById(2131296457);
        // option texts and visibility depend on the version of the installed package
        PackageInfo packageInfo = AppHelper.getPackageInfo(vpnRow.context);
        // A null package info is handled like an old version: firstCheck gets the second label and
        // secondCheck is hidden.
        if (packageInfo != null && packageInfo.versionCode >= 18) {
            vpnRow.firstCheck.setText(2131886381);
        } else {
            vpnRow.firstCheck.setText(2131886382);
        }
        vpnRow.secondCheck.setChecked(ProxyUtils.isOptionChecked());
        if (packageInfo != null && packageInfo.versionCode >= 21) {
            vpnRow.secondCheck.setVisibility(View.VISIBLE);
        } else {
            vpnRow.secondCheck.setVisibility(View.GONE);
        }
        this.vpnOptionRow = vpnRow;

        View statusView = inflate.findViewById(R.id.row_status);
        HelpPanel statusRow = new HelpPanel(this.q(),statusView);
        View helpView = statusRow.view;
        statusRow.firstLineText = (TextView) helpView.findViewById(2131296763);
        statusRow.secondLineText = (TextView) helpView.findViewById(2131296761);
        this.statusRow = statusRow;

        this.scrollContainer = inflate.findViewById(R.id.root_scroll);
        this.contentLayout = inflate.findViewById(R.id.root_menu);
        this.topAdContainer = inflate.findViewById(R.id.root_header_ad);
        this.bottomAdContainer = inflate.findViewById(R.id.root_footer_ad);

        // set fragment instance
        this.firstToggleRow.fragment = this;
        this.secondToggleRow.fragment = this;
        this.thirdToggleRow.fragment = this;
        this.extraToggleRow.fragment = this;
        this.vpnOptionRow.fragment = this;
        this.statusRow.fragment = this;

        // This link is set before the first vpnOptionRow.refreshView() call below.
        vpnOptionRow.relayPanel = extraToggleRow;

        // Deferred by 200 ms on the main looper, so it runs after this method has returned the
        // view.
        mainHandler.postDelayed(
                new FragmentRefresher(this,1),
                200L);
        vpnOptionRow.refreshView();

        this.statusRow.view.setVisibility(AppHelper.shouldHideHelp(q()) ? View.GONE : View.VISIBLE);

        updateKeepScreenOn();

        // start timer
        if(ProxyStatus.isHttpRunning()
                || ProxyStatus.isS5Running()
                || ProxyStatus.isSsRunning()
                || ProxyStatus.isTcRunning()){
            // stop old timer
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = null;

            refreshTimer = new Timer();
            refreshTimer.schedule(new PostingTimerTask(0, this), 1000L, 1000L);
        }

        showNativeAds();

        // reward button is shown only when enabled by the ad config
        View rewardView = inflate.findViewById(2131296709);
        JSONObject parameter = AdLayoutMode.parameter;
        // optInt yields 0 for a missing or non-numeric key. The reward button is therefore hidden
        // unless "main_reward_ad" is positive, and a layout without the view is left alone.
        if (parameter != null && parameter.optInt("main_reward_ad") > 0 && rewardView != null) {
            rewardView.setOnClickListener(new ButtonClickListener());
            rewardView.setVisibility(View.VISIBLE);
        } else if (rewardView != null) {
            rewardView.setVisibility(View.GONE);
        }

        // Requires the host to be a MainActivity; the cast throws otherwise.
        if(q() != null) {
            MainActivity ma = (MainActivity) q();
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(1, ma));
        }

        // Refresh state.
        refreshSwitchStates();

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.github.exampledev.tunnelshare.network.STATE");

        // From API 33 on, registration goes through ReceiverCompat; earlier versions use the plain
        // Context call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            ReceiverCompat.registerReceiver(q(),this.networkReceiver,filter);
        }else {
            q().registerReceiver(this.networkReceiver,filter);
        }

        return inflate;
    }

    /**
     * Redraws every row from current state. It is called from F() and at the end of z().
     */
    public final void refreshSwitchStates() {
        this.firstToggleRow.showHttpInfo();
        this.firstToggleRow.updateHttpTraffic();

        this.secondToggleRow.showSocksInfo();
        this.secondToggleRow.updateSocksTraffic();

        this.thirdToggleRow.showServerInfo();
        this.thirdToggleRow.updateTunnelTraffic();

        this.extraToggleRow.showRelayInfo();
        this.extraToggleRow.updateRelayTraffic();

        vpnOptionRow.refreshView();

        this.statusRow.view.setVisibility(AppHelper.shouldHideHelp(q()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing unless v() holds and q() is an Activity with a window. The screen stays on, and
     * the 1 s refresh timer runs, while at least one of the four traffic counters exists. When all
     * four are null, the flag is cleared and the timer stopped.
     */
    public final void updateKeepScreenOn() {
        if(!v()
                || q() == null
                || !(q() instanceof Activity)){
            return;
        }

        Window window = ((Activity)q()).getWindow();
        if(window == null) return;

        TrafficCounter httpTC = ProxyStatus.queryNetInfo(ProxyStatus.httpKey);
        TrafficCounter socksTC = ProxyStatus.queryNetInfo(ProxyStatus.s5Key);
        TrafficCounter sshTC = ProxyStatus.queryNetInfo(ProxyStatus.ssKey);
        TrafficCounter vpnTC = ProxyStatus.queryNetInfo(ProxyStatus.tcKey);

        // keep the screen on while any proxy is running
        if(httpTC == null
            && socksTC == null
            && sshTC == null
            && vpnTC == null){
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // stop timer
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = null;

        }else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // stop old timer
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = null;

            refreshTimer = new Timer();
            refreshTimer.schedule(new PostingTimerTask(0, this),
                    1000L, 1000L);
        }
    }

    /**
     * While the loader is not loading, this call only starts a load and shows nothing. Otherwise
     * the current ads are copied into a fresh list, with null counted as empty. That list is
     * posted to the scroll view only if it is non-empty.
     */
    public final void showNativeAds() {
        if(!v()) return;

        NativeAdLoader instant = NativeAdLoader.instance;
        if(!instant.isLoading()) {
            instant.loadNativeAds();
            return;
        }

        ArrayList nativeAds = instant.nativeAds;
        ArrayList adList = new ArrayList();
        if (nativeAds != null) {
            adList.addAll(nativeAds);
        }

        if(v() && !adList.isEmpty()){
            scrollContainer.post(new ListUpdater(7,this,adList));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAdConfigChanged(BusEvent e){
        if(e == null) return;

        NativeAdLoader instant = NativeAdLoader.instance;
        if(!instant.isLoading())
            instant.loadNativeAds();

        // list do not clear

        // and do not update reward button
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(ServerStateEvent e){
        mainHandler.postDelayed(new ResultRunnable(this,e,21,false),
                200L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(ConfigEvent e){
        if(e == null) return;

        showNativeAds();
    }
}

/*
 * Builds the main screen from one inflated layout: three proxy rows, a relay row, a VPN options
 * row and a status row, each wired back to this fragment. onCreateView registers with EventBus and
 * a network broadcast receiver, and onDestroyView removes both, so the two methods must stay
 * paired. One Timer field, refreshTimer, is shared by the lifecycle methods, onCreateView and
 * updateKeepScreenOn(). Each place that starts it cancels the previous one first, so at most one
 * PostingTimerTask runs at a 1 s period. onPause and onResume flip four "sub_" status keys, and
 * native ads are copied from the NativeAdLoader singleton and handed to a posted ListUpdater.
 */
package cn.lanvinia.proxyevery;

import adconfig.AdLayoutMode;

import app.callbacks.ButtonClickListener;
import app.callbacks.FragmentRefresher;
import app.callbacks.PostingTimerTask;
import app.callbacks.ProxyUtils;
import app.callbacks.RestartCheckToaster;

import compat.ReceiverCompat;

import events.BusEvent;
import events.ServerStateChangedEvent;

import util.AppHelper;

import ads.NativeAdLoader;

import proxy.ui.DelayedStartTask;
import proxy.ui.HelpPanel;
import proxy.ui.MainPanel;
import proxy.ui.ProxyPanel;
import proxy.ui.RelayPanel;

import constraint.trackers.ConstraintReceiver;

import tasks.ResultRunnable;

import app.runner.TaskRunnable;

import events.StateChangeEvent;

import app.proxy.status.ProxyStatus;

import app.proxy.TrafficCounter;

import updates.ListUpdater;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    /**
     * Every start cancels the old timer and replaces it, and onPause, onDestroyView and onDestroy
     * cancel it; null means no periodic refresh is scheduled.
     */
    public Timer refreshTimer;
    /**
     * The row panels are created and assigned in onCreateView. refreshSwitchStates and onResume
     * use them without null checks, so they rely on onCreateView having already run.
     */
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
    /**
     * Main-looper handler for the delayed posts in onResume, onCreateView and the StateChangeEvent
     * handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created once per fragment, so the instance registered in onCreateView is the same one
     * onDestroyView unregisters.
     */
    public final ConstraintReceiver networkReceiver = new ConstraintReceiver(3, this);

    public final FragmentRefresher pollTask = new FragmentRefresher(this, 0);

    public MainFragment() {
        Log.d("MainFragment", "init");
    }

    /**
     * Cancels the refresh timer. Unlike onDestroyView(), the network receiver and the EventBus
     * subscription stay registered.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    /**
     * Undoes both registrations made in onCreateView(), the network receiver and the EventBus subscription,
     * and stops the refresh timer.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(networkReceiver);

        EventBus.getDefault().unregister(this);

        // stop refresh timer
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    /**
     * Writes false for the keys "ht", "s5", "ss" and "tc" under "sub_" and stops the refresh
     * timer. onResume() writes the same keys as true.
     */
    @Override
    public final void onPause() {
        super.onPause();
        // Each call passes a two-element array, the key and the string form of the boolean, here
        // "false".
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
     * Sets the same four keys as onPause() to true and redraws the rows. It then schedules
     * RestartCheckToaster after 500 ms and re-evaluates the keep-screen-on flag, which can start a
     * new refresh timer.
     */
    @Override
    public final void onResume() {
        super.onResume();

        ProxyStatus.updateStatus("sub_", new String[]{"ht", String.valueOf(true)});
        ProxyStatus.updateStatus("sub_", new String[]{"s5", String.valueOf(true)});
        ProxyStatus.updateStatus("sub_", new String[]{"ss", String.valueOf(true)});
        ProxyStatus.updateStatus("sub_", new String[]{"tc", String.valueOf(true)});

        // Runs after the four keys are set back to true, so the rows are redrawn with the resumed
        // state.
        refreshSwitchStates();

        mainHandler.postDelayed(new RestartCheckToaster(this,0), 500L);
        // Called last so the timer decision uses the traffic counters as they are at resume time;
        // it may restart the timer that onPause stopped.
        updateKeepScreenOn();
    }

    /**
     * Wraps each row view from fragment_main in its panel and binds the children by id. Later
     * steps (fragment back-references, the relayPanel link, refreshSwitchStates) dereference every
     * row, so all panels must be built before them.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // This subscription is paired with the unregister call in onDestroyView().
        EventBus.getDefault().register(this);
        View inflate = layoutInflater.inflate(R.layout.fragment_main, container, false);

        ProxyPanel httpRow = new ProxyPanel(getContext(), inflate.findViewById(R.id.row_http_proxy));
        // The updating flag starts false before the panel is first drawn.
        httpRow.updating = false;
        View httpView = httpRow.view;
        httpRow.toggle = httpView.findViewById(R.id.sw_http);
        httpRow.statusText = httpView.findViewById(R.id.tv_http_status);
        httpRow.trafficText = httpView.findViewById(R.id.tv_http_upload);
        httpRow.speedText = httpView.findViewById(R.id.tv_http_download);
        httpRow.detailLayout = httpView.findViewById(R.id.layout_http_detail);
        this.firstToggleRow = httpRow;

        ProxyPanel socksRow = new ProxyPanel(getContext(), inflate.findViewById(R.id.row_socks_proxy));
        socksRow.updating = false;
        View socksView = socksRow.view;
        socksRow.toggle = socksView.findViewById(R.id.sw_socks);
        socksRow.statusText = socksView.findViewById(R.id.tv_socks_status);
        socksRow.trafficText = socksView.findViewById(R.id.tv_socks_upload);
        socksRow.speedText = socksView.findViewById(R.id.tv_socks_download);
        socksRow.detailLayout = socksView.findViewById(R.id.layout_socks_detail);
        this.secondToggleRow = socksRow;

        ProxyPanel tunnelRow = new ProxyPanel(getContext(), inflate.findViewById(R.id.row_vpn_tunnel));
        tunnelRow.updating = false;
        View tunnelView = tunnelRow.view;
        tunnelRow.toggle = tunnelView.findViewById(R.id.sw_ss);
        tunnelRow.statusText = tunnelView.findViewById(R.id.tv_ss_status);
        tunnelRow.trafficText = tunnelView.findViewById(R.id.tv_ss_upload);
        tunnelRow.speedText = tunnelView.findViewById(R.id.tv_ss_download);
        tunnelRow.detailLayout = tunnelView.findViewById(R.id.layout_ss_detail);
        this.thirdToggleRow = tunnelRow;

        RelayPanel relayRow = new RelayPanel(getContext(), inflate.findViewById(R.id.row_relay));
        relayRow.busy = false;
        View relayView = relayRow.view;
        relayRow.toggle = relayView.findViewById(R.id.sw_relay);
        relayRow.statusText = relayView.findViewById(R.id.tv_relay_status);
        relayRow.trafficText = relayView.findViewById(R.id.tv_relay_upload);
        relayRow.speedText = relayView.findViewById(R.id.tv_relay_download);
        relayRow.detailLayout = relayView.findViewById(R.id.layout_relay_detail);
        relayRow.shareBox = relayView.findViewById(R.id.cb_relay_share);
        relayRow.remoteText = relayView.findViewById(R.id.tv_relay_remote);
        relayRow.hintText = relayView.findViewById(R.id.tv_relay_hint);
        this.extraToggleRow = relayRow;

        View vpnView = inflate.findViewById(R.id.row_vpn_manage);
        MainPanel vpnRow = new MainPanel(getContext(), vpnView);
        vpnRow.busy = false;
        vpnRow.installReported = false;
        // DelayedStartTask receives the VPN panel itself and the index 1.
        vpnRow.delayedStart = new DelayedStartTask(vpnRow, 1);
        View vpnPanelView = vpnRow.view;
        vpnRow.toggle = vpnPanelView.findViewById(R.id.sw_vpn);
        vpnRow.autoStartBox = vpnPanelView.findViewById(R.id.cb_vpn_auto_start);
        vpnRow.hintText = vpnPanelView.findViewById(R.id.tv_hint);
        vpnRow.udpBox = vpnPanelView.findViewById(R.id.cb_vpn_udp);
        vpnRow.networkBox = vpnPanelView.findViewById(R.id.cb_vpn_cellular);
        // option texts and visibility depend on the version of the installed package
        PackageInfo packageInfo = AppHelper.getPackageInfo(vpnRow.context);
        // A null package info is handled like an old version: autoStartBox gets the second label and
        // udpBox is hidden.
        if (packageInfo != null && packageInfo.versionCode >= 18) {
            vpnRow.autoStartBox.setText(R.string.vpn_auto_start);
        } else {
            vpnRow.autoStartBox.setText(R.string.vpn_auto_start_plain);
        }
        // The checked state comes from ProxyUtils.isSharing() even when the box ends up hidden
        // below.
        vpnRow.udpBox.setChecked(ProxyUtils.isSharing());
        // Example: versionCode 19 passes the >= 18 test above, so the box gets vpn_auto_start, but
        // it fails this >= 21 test, so udpBox is hidden. versionCode 21 gets both the first label
        // and a visible box.
        if (packageInfo != null && packageInfo.versionCode >= 21) {
            vpnRow.udpBox.setVisibility(View.VISIBLE);
        } else {
            vpnRow.udpBox.setVisibility(View.GONE);
        }
        this.vpnOptionRow = vpnRow;

        View statusView = inflate.findViewById(R.id.row_status);
        HelpPanel statusRow = new HelpPanel(getContext(),statusView);
        View helpView = statusRow.view;
        statusRow.titleText = helpView.findViewById(R.id.tv_hint);
        statusRow.subText = helpView.findViewById(R.id.tv_help_sub);
        this.statusRow = statusRow;

        this.scrollContainer = inflate.findViewById(R.id.root_scroll);
        this.contentLayout = inflate.findViewById(R.id.root_menu);
        this.topAdContainer = inflate.findViewById(R.id.root_header_ad);
        this.bottomAdContainer = inflate.findViewById(R.id.root_footer_ad);

        // set fragment instance
        this.firstToggleRow.fragment = this;
        // Back-references are set only after every panel exists, so any panel can reach the
        // fragment and its siblings.
        this.secondToggleRow.fragment = this;
        this.thirdToggleRow.fragment = this;
        this.extraToggleRow.fragment = this;
        this.vpnOptionRow.fragment = this;
        this.statusRow.fragment = this;

        // Links the VPN panel to the relay panel; this must follow the assignment of
        // extraToggleRow.
        vpnOptionRow.relayPanel = extraToggleRow;

        // Runs on the main thread about 200 ms later, after this method has returned the view.
        mainHandler.postDelayed(
                new FragmentRefresher(this,1),
                200L);
        vpnOptionRow.refreshView();

        // The status row is hidden once the plugin is installed; refreshSwitchStates repeats the
        // same test.
        this.statusRow.view.setVisibility(AppHelper.isPluginInstalled(getContext()) ? View.GONE : View.VISIBLE);

        // This call may already start a timer if any traffic counter exists; the block below
        // cancels and replaces it.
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
            // First tick after 1 s, then every 1 s. Because the old timer was cancelled first,
            // this replaces any timer started by updateKeepScreenOn instead of adding a second
            // one.
            refreshTimer.schedule(new PostingTimerTask(0, this), 1000L, 1000L);
        }

        showNativeAds();

        // reward button is shown only when enabled by the ad config
        View rewardView = inflate.findViewById(R.id.reward_button);
        // A null parameter or a missing "main_reward_ad" key (optInt returns 0) hides the button;
        // only a positive value shows it with a click listener.
        JSONObject parameter = AdLayoutMode.parameter;
        if (parameter != null && parameter.optInt("main_reward_ad") > 0 && rewardView != null) {
            rewardView.setOnClickListener(new ButtonClickListener());
            rewardView.setVisibility(View.VISIBLE);
        } else if (rewardView != null) {
            rewardView.setVisibility(View.GONE);
        }

        if(getContext() != null) {
            // The context is cast to MainActivity, so the fragment expects to be hosted there. The
            // TaskRunnable runs on the main looper after this method returns.
            MainActivity ma = (MainActivity) getContext();
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(1, ma));
        }

        // Refresh state.
        refreshSwitchStates();

        // Listens for system connectivity changes and for one app-defined broadcast action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.github.exampleuser.tunnelshare.network.STATE");

        // From API 33 (TIRAMISU) registration goes through ReceiverCompat; below that the plain
        // Context call is used. Either way onDestroyView unregisters the same receiver object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            ReceiverCompat.registerReceiver(getContext(),this.networkReceiver,filter);
        }else {
            getContext().registerReceiver(this.networkReceiver,filter);
        }

        return inflate;
    }

    /**
     * Redraws every row from current state. It is called from onResume() and at the end of onCreateView().
     */
    public final void refreshSwitchStates() {
        // For each row the info is drawn first and then its traffic figures.
        this.firstToggleRow.showHttpInfo();
        this.firstToggleRow.updateHttpTraffic();

        this.secondToggleRow.showSocksInfo();
        this.secondToggleRow.updateSocksTraffic();

        this.thirdToggleRow.showServerInfo();
        this.thirdToggleRow.updateTunnelTraffic();

        this.extraToggleRow.showRelayInfo();
        this.extraToggleRow.updateRelayTraffic();

        // The VPN row is also refreshed once in onCreateView before the first call of this method.
        vpnOptionRow.refreshView();

        this.statusRow.view.setVisibility(AppHelper.isPluginInstalled(getContext()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing unless isAdded() holds and getContext() is an Activity with a window. The screen stays on, and
     * the 1 s refresh timer runs, while at least one of the four traffic counters exists. When all
     * four are null, the flag is cleared and the timer stopped.
     */
    public final void updateKeepScreenOn() {
        // Leaves early when the fragment is detached or the context is not an Activity, since only
        // an Activity has a window to flag.
        if(!isAdded()
                || getContext() == null
                || !(getContext() instanceof Activity)){
            return;
        }

        Window window = ((Activity)getContext()).getWindow();
        if(window == null) return;

        // A null counter means that listener has no traffic record. Example: only SOCKS running
        // gives one non-null counter, so the flag is added and the timer restarted.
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
            // The timer is restarted on every call even if one is already running, so the next
            // tick moves to a full second after this call.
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
     * When the loader is not loading, it only starts a load and returns, showing nothing. Only
     * while isLoading() is true are the current ads copied and shown.
     */
    public final void showNativeAds() {
        if(!isAdded()) return;

        NativeAdLoader loader = NativeAdLoader.INSTANCE;
        if(!loader.isLoading()) {
            loader.loadNativeAds();
            return;
        }

        // The ads are copied into a new list, so the posted task gets a snapshot that later
        // changes to loader.nativeAds do not alter. A null or empty source posts nothing.
        ArrayList nativeAds = loader.nativeAds;
        ArrayList adList = new ArrayList();
        if (nativeAds != null) {
            adList.addAll(nativeAds);
        }

        if(isAdded() && !adList.isEmpty()){
            // The update is posted on scrollContainer, so it runs on the UI thread after pending
            // layout work.
            scrollContainer.post(new ListUpdater(7,this,adList));
        }
    }

    /**
     * Only starts a load. Ad views change only on a later showNativeAds call, such as the one made
     * for ServerStateChangedEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAdConfigChanged(BusEvent e){
        if(e == null) return;

        NativeAdLoader loader = NativeAdLoader.INSTANCE;
        if(!loader.isLoading())
            loader.loadNativeAds();

        // list do not clear

        // and do not update reward button
    }

    /**
     * Hands the event to a ResultRunnable 200 ms later instead of handling it inline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(StateChangeEvent e){
        mainHandler.postDelayed(new ResultRunnable(this,e,21,false),
                200L);
    }

    /**
     * Overloads the name above; EventBus dispatches by parameter type, so each method receives
     * only its own event class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(ServerStateChangedEvent e){
        if(e == null) return;

        showNativeAds();
    }
}

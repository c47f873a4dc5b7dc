/*
 * Drives the tunnel plugin panel. refreshView loads the plugin's package info, tunnel state,
 * stored preferences and the remote JSON config into the switch and checkboxes. toggleProxy turns
 * the main switch into "|bind|" or "|unbind|" commands sent through startServiceCommand.
 * toggleProxy sets busy and posts SwitchSyncTask, which resyncs the switch after 500 ms and clears
 * busy 300 ms later, so a second toggle inside that window is ignored. relayPanel, fragment and
 * the widget fields must be assigned before either method runs, because both use them without null
 * checks.
 */
package proxy.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import adconfig.AdLayoutMode;
import util.AppHelper;
import prefs.PreferenceHelper;
import app.callbacks.ProxyUtils;
import app.proxy.TrafficCounter;
import app.proxy.status.ProxyStatus;
import cn.lanvinia.proxyevery.MainFragment;
import cn.lanvinia.proxyevery.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

// 隧道插件面板：主开关、自动启动、蜂窝网络、UDP 支持
public final class MainPanel extends ServiceController
{
    public Switch toggle;          // 主开关
    public CheckBox autoStartBox;  // 自动启动
    public CheckBox networkBox;    // 使用蜂窝网络
    public TextView hintText;
    public CheckBox udpBox;        // UDP 支持
    public boolean busy;           // 防抖：切换主开关时置 true，由 SwitchSyncTask 恢复 false
    /**
     * Read by refreshView to set the relay share checkbox, so it must be non-null when refreshView
     * runs.
     */
    public RelayPanel relayPanel;
    /**
     * SwitchListener posts this after a network switch to re-enable networkBox; toggleProxy builds
     * its own mode 0 task instead.
     */
    public DelayedStartTask delayedStart;
    // 防止重复上报 install_plug 事件
    public boolean installReported;
    // 插件是否已安装
    public boolean installed;

    public MainPanel(Context context, View view)
    {
        super(context, view);
    }

    // 根据插件安装状态与配置刷新面板
    public final void refreshView()
    {
        // Null package info means the plugin is not installed: the whole panel view is hidden and
        // every versionCode check below fails.
        PackageInfo packageInfo = AppHelper.getPackageInfo(this.context);
        this.installed = (packageInfo != null);
        Switch toggle = this.toggle;
        boolean status = ProxyStatus.isTunnelRunning();
        // The switch shows the tunnel's actual state, not the user's last choice.
        toggle.setChecked(status);

        boolean installed = this.installed;
        View view = this.view;
        if (installed) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        // 自动启动文字：未配置 open_force_start_mode 或其值为 1 时用 vpn_auto_start
        boolean shouldUseNewStartMode = (packageInfo != null && packageInfo.versionCode >= 18);
        // Worked cases: versionCode 17 gives the plain text regardless of config. versionCode 18
        // with no config, with a config lacking the key, or with a value of 1 gives
        // vpn_auto_start. A value of 0 gives the plain text.
        if (shouldUseNewStartMode) {
            JSONObject config = AdLayoutMode.config;
            if (config != null) {
                boolean hasOpenForceStartMode = config.has("open_force_start_mode");
                if (hasOpenForceStartMode) {
                    int openForceStartMode = config.optInt("open_force_start_mode");

                    if (openForceStartMode == 1) {
                        autoStartBox.setText(R.string.vpn_auto_start);
                    } else {
                        autoStartBox.setText(R.string.vpn_auto_start_plain);
                    }
                } else {
                    autoStartBox.setText(R.string.vpn_auto_start);
                }
            } else {
                autoStartBox.setText(R.string.vpn_auto_start);
            }
        } else {
            autoStartBox.setText(R.string.vpn_auto_start_plain);
        }

        String checkAutoStart = "checkAutoStart";
        // Auto-start shows as checked when the preference has never been written.
        boolean autoStart = PreferenceHelper.getBoolean(this.context, checkAutoStart, true);
        CheckBox autoStartBox = this.autoStartBox;
        autoStartBox.setChecked(autoStart);

        boolean useCellular = ProxyUtils.isUseCellular();
        CheckBox networkBox = this.networkBox;
        networkBox.setChecked(useCellular);
        // Features turn on by versionCode: 22 or higher shows the cellular option, and 21 or
        // higher shows the UDP option. For example, 21 shows UDP but hides cellular.
        boolean showCellularBox = (packageInfo != null && packageInfo.versionCode >= 22);
        if (showCellularBox) {
            networkBox.setVisibility(View.VISIBLE);
        } else {
            networkBox.setVisibility(View.GONE);
        }

        RelayPanel relayPanel = this.relayPanel;
        // The relay share checkbox belongs to RelayPanel but is refreshed here from
        // key_relay_pass_share, which defaults to false.
        boolean shareEnabled = PreferenceHelper.getBoolean(this.context, "key_relay_pass_share", false);
        relayPanel.shareBox.setChecked(shareEnabled);

        // 首次刷新时上报插件安装状态
        // The flag is per panel instance, so a new MainPanel reports again.
        if (!this.installReported) {
            this.installReported = true;
            Bundle bundle = new Bundle();
            bundle.putBoolean("install_plug", this.installed);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
            firebaseAnalytics.logEvent("event_had_install_plug", bundle);
        }

        // The UDP box is checked from ProxyUtils.isSharing(), not from the checkSupportUdp
        // preference that ButtonListener writes.
        boolean udpEnabled = ProxyUtils.isSharing();
        CheckBox udpBox = this.udpBox;
        udpBox.setChecked(udpEnabled);
        boolean showUdpSupport = (packageInfo != null && packageInfo.versionCode >= 21);
        if (showUdpSupport) {
            udpBox.setVisibility(View.VISIBLE);
        } else {
            udpBox.setVisibility(View.GONE);
        }
    }

    // 主开关切换：开启需至少一个代理在运行且插件已安装
    public final void toggleProxy(boolean enable)
    {
        MainFragment fragment = this.fragment;
        // When the fragment is detached nothing happens, and busy is left as it was.
        if (!fragment.isAdded()) return;

        boolean busy = this.busy;
        if (busy) return;
        // busy is raised before any setChecked below. If resetting the switch calls back into
        // toggleProxy through its change listener, that call returns at the busy check.
        this.busy = true;

        if (enable) {
            TrafficCounter httpClient = ProxyStatus.queryNetInfo(ProxyStatus.httpKey);
            TrafficCounter s5Client = ProxyStatus.queryNetInfo(ProxyStatus.s5Key);
            TrafficCounter ssClient = ProxyStatus.queryNetInfo(ProxyStatus.ssKey);
            TrafficCounter tcClient = ProxyStatus.queryNetInfo(ProxyStatus.tcKey);

            Context context = this.context;

            // With no http, s5, ss or tc counter, no proxy is running and the switch is forced
            // back off.
            if (httpClient == null && s5Client == null && ssClient == null && tcClient == null) {
                Toast.makeText(context, R.string.toast_start_proxy_first, Toast.LENGTH_LONG).show();
                this.toggle.setChecked(false);
            } else {
                // isPluginInstalled is a separate check from the package info that refreshView
                // uses.
                boolean installed = AppHelper.isPluginInstalled(context);
                if (installed) {
                    this.startServiceCommand("|bind|");

                    Switch toggle = this.toggle;
                    // The switch stays disabled until DelayedStartTask mode 0 re-enables it one
                    // second later.
                    toggle.setEnabled(false);

                    DelayedStartTask delayed = new DelayedStartTask(this, 0);
                    this.view.postDelayed(delayed, 1000L);
                } else {
                    Toast.makeText(context, R.string.toast_plugin_not_installed, Toast.LENGTH_LONG).show();
                    AppHelper.openInstallPage(context);
                    this.toggle.setChecked(false);
                }
            }
        } else {
            // Turning off sends "|unbind|" only when the tunnel is running; otherwise it only
            // waits for the resync.
            boolean tunnelRunning = ProxyStatus.isTunnelRunning();
            if (tunnelRunning) {
                this.startServiceCommand("|unbind|");
            }
        }

        // Posted on every path past the busy guard, including the toast paths, so busy gets
        // cleared as long as the fragment is still added when SwitchSyncTask runs.
        SwitchSyncTask switchRunnable = new SwitchSyncTask(this, 0);
        this.handler.postDelayed(switchRunnable, 500L);
    }
}

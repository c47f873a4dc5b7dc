/*
 * Runnable posted for MainPanel, with two jobs chosen by mode. Mode 0 runs one second after
 * toggleProxy sends "|bind|". If the tunnel still is not running while at least one proxy counter
 * exists, it may open an external activity for a result, and it then re-enables the main switch
 * that toggleProxy disabled. Any other mode is posted 6.5 seconds after SwitchListener sends
 * "|network|" and re-enables the cellular checkbox that was disabled meanwhile. Both branches read
 * the panel's fields when they run, not when the task is built.
 */
package proxy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import adconfig.AdLayoutMode;
import util.AppHelper;
import app.callbacks.ProxyUtils;
import app.proxy.TrafficCounter;
import app.proxy.status.ProxyStatus;
import cn.lanvinia.proxyevery.MainApp;

import org.json.JSONObject;

// mode 0：发送 "|bind|" 后检查隧道是否启动，必要时拉起插件界面，再恢复主开关
// 其他：恢复蜂窝网络选项
public final class DelayedStartTask implements Runnable
{
    public final int mode;

    public final MainPanel owner;

    public DelayedStartTask(MainPanel ui, int mode)
    {
        this.mode=mode;
        this.owner=ui;
    }

    @Override
    public final void run()
    {
        switch(mode)
        {
            case 0:
            {
                MainPanel panel=owner;
                // The plugin check is skipped when the panel view is detached or
                // MainApp.instance.adEnabled is false, but the switch below is still re-enabled.
                if(panel.view.isAttachedToWindow() && MainApp.instance.adEnabled)
                {
                    boolean tunnelClient = ProxyStatus.isTunnelRunning();
                    TrafficCounter httpTrafficClient = ProxyStatus.queryNetInfo(ProxyStatus.httpKey);
                    TrafficCounter socksTrafficClient = ProxyStatus.queryNetInfo(ProxyStatus.s5Key);
                    TrafficCounter ssTrafficClient = ProxyStatus.queryNetInfo(ProxyStatus.ssKey);
                    TrafficCounter tcTrafficClient = ProxyStatus.queryNetInfo(ProxyStatus.tcKey);
                    Context context = panel.context;
                    PackageInfo packageInfo = AppHelper.getPackageInfo(context);
                    // Only the case where "|bind|" did not bring the tunnel up and some proxy has
                    // a counter goes on; with all four counters null nothing is opened.
                    if (!tunnelClient) {
                        boolean anyClient = (
                                httpTrafficClient != null ||
                                socksTrafficClient != null ||
                                ssTrafficClient != null ||
                                tcTrafficClient != null);
                        if (anyClient && packageInfo != null && packageInfo.versionCode >= 18) {
                            // 未配置 open_force_start_mode 或其值为 1 时强制启动
                            JSONObject adConfig = AdLayoutMode.config;
                            boolean hasForceStartMode = adConfig != null && adConfig.has("open_force_start_mode");
                            boolean forceStart = true;
                            if (hasForceStartMode) {
                                // optInt returns 0 when the value cannot be read as a number. So
                                // {"open_force_start_mode": 1} keeps the launch, while a value of
                                // 0 or a non-numeric string disables it.
                                int openForceStartMode = adConfig.optInt("open_force_start_mode");
                                if (openForceStartMode != 1) {
                                    forceStart = false;
                                }
                            }
                            if (forceStart) {
                                // 打开插件主界面，并传入当前网络模式
                                Intent intent = new Intent();
                                String pluginPackage = "com.github.exampleuser.tunnelshare";
                                String pluginActivity = "com.github.exampleuser.tunnelshare.MainActivity";
                                intent.setClassName(pluginPackage, pluginActivity);
                                boolean netMode = ProxyUtils.isUseCellular();
                                // The extra is 1 when ProxyUtils.isUseCellular() is true, else 0.
                                intent.putExtra("networkMode", netMode ? 1 : 0);
                                try
                                {
                                    // The cast throws ClassCastException if the panel's context is
                                    // not an Activity. That, or a missing target activity, is
                                    // caught and only printed, so the switch is still re-enabled.
                                    // Request code 8 identifies this launch in the activity's
                                    // result callback.
                                    Activity localActivity = (Activity) context;
                                    localActivity.startActivityForResult(intent, 8);
                                }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        }
                    }
                }
                // Runs whether or not the plugin check ran, including when the view is detached,
                // so the switch disabled by toggleProxy becomes usable again. A null toggle is
                // skipped.
                View toggle = panel.toggle;
                if (toggle != null) {
                    toggle.setEnabled(true);
                }
            } return;

            default:
            {
                MainPanel panel=owner;
                // The checkbox is re-enabled only while the fragment is added and the view is
                // attached; otherwise this task leaves it disabled.
                if(panel.fragment.isAdded())
                {
                    View view = panel.view;
                    if (view.isAttachedToWindow())
                    {
                        View networkBox = panel.networkBox;
                        if (networkBox != null && !networkBox.isEnabled())
                        {
                            panel.networkBox.setEnabled(true);
                        }
                    }
                }
            } return;
        }
    }
}

/*
 * Drives the relay panel. updateRelayTraffic copies the tcKey counter into the switch and traffic
 * lines, showRelayInfo and showRelayRemote render the listen and remote addresses from
 * preferences, and toggleRelay sends "|relay|" or "|-relay|" through startServiceCommand.
 * toggleRelay first requires a remote host and port, opening RelayConfigDialog whose save callback
 * retries the toggle. It then uses busy as a guard, which RelayTask mode 1 clears one second
 * later. The fragment field must be set before toggleRelay or updateRelayTraffic runs.
 */
package proxy.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import util.AppHelper;
import prefs.PreferenceHelper;
import app.callbacks.ProxyUtils;
import app.dialog.RelayConfigDialog;
import app.proxy.TrafficCounter;
import app.proxy.status.ProxyStatus;
import cn.lanvinia.proxyevery.MainFragment;
import cn.lanvinia.proxyevery.R;

import java.util.ArrayList;

// 中继面板
public final class RelayPanel extends ServiceController
{
    public Switch toggle;
    public TextView remoteText;
    public TextView statusText;
    public TextView trafficText;
    public TextView speedText;
    public CheckBox shareBox;
    public LinearLayout detailLayout;
    public TextView hintText;
    /**
     * Set by toggleRelay and cleared by RelayTask mode 1; while it is true, toggles that pass the
     * remote check are ignored.
     */
    public boolean busy;

    // 刷新中继开关状态与流量显示
    public final void updateRelayTraffic()
    {
        long upTotal = 0L;
        long upSpeed = 0L;
        long dnTotal = 0L;
        long dnSpeed = 0L;
        // A null tcKey counter means the relay is not running: the switch is unchecked and the
        // details and share box are hidden.
        TrafficCounter counter = ProxyStatus.queryNetInfo(ProxyStatus.tcKey);
        String fmtArg;
        String formatBytes;
        if (counter != null)
        {
            toggle.setChecked(true);
            upTotal = counter.uploadTotal;
            upSpeed = counter.takePendingUpload();
            dnTotal = counter.downloadTotal;
            dnSpeed = counter.takePendingDownload();
            detailLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            // 共享选项只在插件已安装时显示
            shareBox.setVisibility(AppHelper.isPluginInstalled(fragment.getContext()) ? View.VISIBLE : View.GONE);
        }
        else
        {
            toggle.setChecked(false);
            detailLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            shareBox.setVisibility(View.GONE);
        }
        // Totals and speeds stay 0 when the relay is stopped, so the hidden lines show zero.
        android.content.Context ctx = context;

        fmtArg = ProxyUtils.formatBytes(upSpeed);
        formatBytes = ProxyUtils.formatBytes(upTotal);
        String trafficFmt = ctx.getResources().getString(R.string.info_upload, fmtArg, formatBytes);
        trafficText.setText(trafficFmt);

        fmtArg = ProxyUtils.formatBytes(dnSpeed);
        formatBytes = ProxyUtils.formatBytes(dnTotal);
        String speedFmt = ctx.getResources().getString(R.string.info_download, fmtArg, formatBytes);
        speedText.setText(speedFmt);
    }

    // 显示中继远端地址（未配置时隐藏）
    public final void showRelayRemote()
    {
        String relayRemoteHost = PreferenceHelper.getString(context, "key_relay_remote_host", "");
        String relayRemotePort = PreferenceHelper.getString(context, "key_relay_remote_port", "");
        if (TextUtils.isEmpty(relayRemoteHost) && TextUtils.isEmpty(relayRemotePort))
        {
            remoteText.setVisibility(View.GONE);
        } else {
            remoteText.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            sb.append(relayRemoteHost);
            sb.append(":");
            sb.append(relayRemotePort);
            remoteText.setText(context.getString(R.string.relay_remote_format, sb.toString()));
        }
    }

    // 显示中继监听地址与端口，并刷新远端地址
    public final void showRelayInfo()
    {
        // Same address logic as ProxyPanel: local addresses are joined by spaces and replaced by
        // relayIpAddress when it differs from def_ip_address, and def_relay_port covers an empty
        // port.
        ArrayList<String> addrList = ProxyUtils.getIpAddresses();
        StringBuilder ipAdn = new StringBuilder();
        if (addrList.size() > 0) ipAdn.append(addrList.get(0));
        if (addrList.size() > 1) {
            for (int i = 1; i < addrList.size(); i++) {
                ipAdn.append(" ");
                ipAdn.append(addrList.get(i));
            }
        }
        Context context = this.context;
        String keyRelayIpAddress = "relayIpAddress";
        String defaultIp = context.getString(R.string.def_ip_address);
        String ipAddress = PreferenceHelper.getString(context, keyRelayIpAddress, defaultIp);
        String keyRelayPort = "relayPort";
        String defaultPort = context.getString(R.string.def_relay_port);
        String port = PreferenceHelper.getString(context, keyRelayPort, defaultPort);
        if (TextUtils.isEmpty(port)) port = context.getString(R.string.def_relay_port);
        if (!context.getString(R.string.def_ip_address).equals(ipAddress)) {
            ipAdn.setLength(0);
            ipAdn.append(ipAddress);
        }
        String fmt = context.getResources().getString(R.string.info_address, ipAddress, ipAdn.toString(), port);
        statusText.setText(fmt);
        // Also refreshes the remote line, so one call redraws both.
        showRelayRemote();
    }

    // 切换中继：开启时若远端配置不全，先弹出配置对话框
    public final void toggleRelay(boolean isOn)
    {
        // When the fragment is detached nothing changes, and busy is left as it was.
        if (!fragment.isAdded()) return;
        if (isOn) {
            String port = PreferenceHelper.getString(context, "key_relay_remote_port", "");
            String host = PreferenceHelper.getString(context, "key_relay_remote_host", "");
            // One empty field is enough to stop here. The dialog's onSaved is RelayRestartTask
            // mode 1, which calls toggleRelay(true) again after saving, and the switch is
            // unchecked meanwhile. This return comes before the busy guard, so busy is not raised.
            if (TextUtils.isEmpty(port) || TextUtils.isEmpty(host)) {
                RelayConfigDialog dlg = new RelayConfigDialog();
                dlg.onSaved = new RelayRestartTask(this,1);
                MainFragment fragment = this.fragment;
                dlg.show(fragment.getFragmentManager(), "RelayConfigDialog");
                toggle.setChecked(false);
                return;
            }
        }
        // From here on busy is set, and only RelayTask mode 1 clears it.
        if (busy) return;
        busy = true;
        TrafficCounter tc = ProxyStatus.queryNetInfo(ProxyStatus.tcKey);
        // Commands follow the counter, not the switch. On sends "|relay|" only when no tc counter
        // exists, and off sends "|-relay|" only when one does. Repeating the current state
        // therefore sends nothing and leaves key_relay_auto as it was.
        if (isOn) {
            if (tc == null) {
                startServiceCommand("|relay|");
                // Auto-start brings the relay back; stopping it clears the flag below.
                PreferenceHelper.putBoolean(context, "key_relay_auto", true);
            }
        } else if (tc != null) {
            // 关闭中继时同时清除 key_relay_auto
            startServiceCommand("|-relay|");
            PreferenceHelper.putBoolean(context, "key_relay_auto", false);
        }
        // The info is redrawn right away, before the service has acted. RelayTask mode 1 runs one
        // second later to update keep-screen-on and clear busy.
        showRelayInfo();
        RelayTask runnable = new RelayTask(this, 1);
        handler.postDelayed(runnable, 1000L);
    }

    public RelayPanel(Context context, View view)
    {
        super(context, view);
    }
}

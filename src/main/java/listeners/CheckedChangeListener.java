/*
 * Turns a server switch into a start or stop command for the core, records the choice as that
 * server's auto-start setting, and posts the row's refresh a second later. Relay switches go
 * straight to RelayPanel. The other kinds share one path that sets panel.updating before sending.
 */
package listeners;

import android.widget.CompoundButton;

import app.proxy.status.ProxyStatus;

import prefs.PreferenceHelper;

import proxy.ui.MainPanelTask;
import proxy.ui.ProxyPanel;
import proxy.ui.ProxyPanelRefresh;
import proxy.ui.ProxyPanelTask;
import proxy.ui.RelayPanel;
import proxy.ui.ServiceController;

/**
 * The server switches of the main screen: kind 1 HTTP, 2 Shadowsocks, 3 SOCKS5, 4 relay. A
 * change that only mirrors the server's real state (the rows' refresh) sends no command.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ServiceController row;

    public CheckedChangeListener(int kind, ServiceController row) {
        this.kind = kind;
        this.row = row;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Relay returns before the checks below, so neither updating nor the fragment's attachment
        // holds it back.
        if (kind == 4) {
            ((RelayPanel) row).toggleRelay(isChecked);
            return;
        }
        ProxyPanel panel = (ProxyPanel) row;
        // Changes are ignored while a command is in flight or once the fragment is no longer
        // added.
        if (panel.updating || !panel.fragment.isAdded()) return;
        String[] key;
        String name;
        Runnable done;
        switch (kind) {
            case 1:
                key = ProxyStatus.httpKey;
                name = "http";
                done = new MainPanelTask(panel, 1);
                break;
            case 2:
                key = ProxyStatus.ssKey;
                name = "shadow";
                done = new ProxyPanelTask(panel, 1);
                break;
            // Kind 3, and any other kind that reaches here, is treated as SOCKS5.
            default:
                key = ProxyStatus.s5Key;
                name = "socks5";
                done = new ProxyPanelRefresh(panel, 1);
                break;
        }
        // A non-null queryNetInfo is read as the server running; switching on a server that is
        // already up, for example, sends nothing.
        if (isChecked == (ProxyStatus.queryNetInfo(key) != null)) return;
        panel.updating = true;
        // Auto-start brings back the servers the user left on.
        PreferenceHelper.putBoolean(panel.context, "key_" + name + "_auto", isChecked);
        // The command is the name between bars to start and the name with a leading minus to stop,
        // so "|-socks5|" stops SOCKS5.
        panel.startServiceCommand(isChecked ? "|" + name + "|" : "|-" + name + "|");
        panel.handler.postDelayed(done, 1000L);
    }
}

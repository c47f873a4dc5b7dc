/*
 * Save callback for RelayConfigDialog, with two modes. Mode 0, set when the remote is edited from
 * the panel, tells a running relay to restart through a broadcast and redraws the remote line. Any
 * other mode is set by toggleRelay when the remote was incomplete and retries toggleRelay(true)
 * after saving.
 */
package proxy.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import prefs.PreferenceHelper;
import app.proxy.status.ProxyStatus;

public final class RelayRestartTask implements Runnable
{
    public final int mode;

    public final RelayPanel owner;

    public RelayRestartTask(RelayPanel ui, int mode)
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
                // 配置变化回调：中继运行中且远端配置完整时通知重启，并刷新显示
                RelayPanel ui = owner;
                Context context = ui.context;
                String host = PreferenceHelper.getString(context, "key_relay_remote_host", "");
                String port = PreferenceHelper.getString(context, "key_relay_remote_port", "");
                // The broadcast needs a running relay and a non-empty host and port. Its action is
                // the app package name plus ".restart_server" (package "a.b" gives
                // "a.b.restart_server"), and it carries the extra type "relay".
                if (ProxyStatus.isTcRunning() && !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port))
                {
                    Intent intent = new Intent();
                    String type = "relay";
                    intent.putExtra("type", type);
                    String pkg = context.getPackageName();
                    String action = pkg + ".restart_server";
                    intent.setAction(action);
                    context.sendBroadcast(intent);
                }
                // The remote line is redrawn even when no broadcast was sent.
                ui.showRelayRemote();
            } return;

            default:
            {
                // 配置完成后启用中继
                RelayPanel ui = owner;
                ui.toggleRelay(true);
            } return;
        }
    }
}

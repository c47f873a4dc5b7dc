package tasks;

import android.content.Context;
import android.content.Intent;

import app.proxy.RelayHandler;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainFragment;
import cn.lanvinia.proxyevery.core.CoreService;

import events.StateChangeEvent;

import io.netty.channel.Channel;

import prefs.PreferenceHelper;

import proxy.ui.MainPanelTask;
import proxy.ui.ProxyPanelRefresh;
import proxy.ui.ProxyPanelTask;
import proxy.ui.RelayTask;

import java.util.concurrent.TimeUnit;

/**
 * Deferred work of several kinds, selected by kind, on an owner and a value.
 */
public final class ResultRunnable implements Runnable {
    public final Object owner;
    public final Object value;
    public final int kind;

    public ResultRunnable(Object owner, Object value, int kind, boolean flag) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 20: {
                // The plugin activity's result (request 8) hands its binder on to the core service.
                Context context = (Context) owner;
                Intent intent = new Intent(context, CoreService.class);
                intent.putExtra("command", "|binder|");
                intent.putExtra("isFromUserAction", true);
                if (value != null) {
                    intent.putExtra("binder", ((Intent) value).getBundleExtra("binder"));
                }
                try {
                    context.startService(intent);
                } catch (Exception ignore) {
                }
                break;
            }
            case 21: {
                // A server started or stopped: redraw its row, then the keep-screen-on state.
                MainFragment fragment = (MainFragment) owner;
                switch (((StateChangeEvent) value).newState) {
                    case 1:
                        new MainPanelTask(fragment.firstToggleRow, 0).run();
                        break;
                    case 2:
                        new ProxyPanelRefresh(fragment.secondToggleRow, 0).run();
                        break;
                    case 3:
                        new ProxyPanelTask(fragment.thirdToggleRow, 0).run();
                        break;
                    case 5:
                        new RelayTask(fragment.extraToggleRow, 0).run();
                        break;
                }
                fragment.updateKeepScreenOn();
                break;
            }
            case 22:
                // AutoStartScheduler.reschedule's follow-up: arm the auto-start job while the
                // setting is on.
                if (PreferenceHelper.getBoolean((Context) value, "key_auto_start_setting", false)) {
                    AutoStartScheduler.scheduleJob((Context) value);
                }
                break;
            case 25: {
                // RelayHandler mode 1 stopped reading while its peer was full: read again once the
                // peer can take more (or is gone), else look again in 100 ms.
                Channel channel = (Channel) value;
                Channel peer = (Channel) ((RelayHandler) owner).channel;
                if (peer.isWritable() || !peer.isActive()) {
                    channel.config().setAutoRead(true);
                } else {
                    channel.eventLoop().schedule(this, 100, TimeUnit.MILLISECONDS);
                }
                break;
            }
            default:
                break;
        }
    }
}

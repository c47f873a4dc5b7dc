package tasks;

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
                android.content.Context context = (android.content.Context) owner;
                android.content.Intent intent = new android.content.Intent(context, cn.lanvinia.proxyevery.core.CoreService.class);
                intent.putExtra("command", "|binder|");
                intent.putExtra("isFromUserAction", true);
                if (value != null) {
                    intent.putExtra("binder", ((android.content.Intent) value).getBundleExtra("binder"));
                }
                try {
                    context.startService(intent);
                } catch (Exception ignore) {
                }
                break;
            }
            case 21: {
                // A server started or stopped: redraw its row, then the keep-screen-on state.
                cn.lanvinia.proxyevery.MainFragment fragment = (cn.lanvinia.proxyevery.MainFragment) owner;
                switch (((events.StateChangeEvent) value).newState) {
                    case 1:
                        new proxy.ui.MainPanelTask(fragment.firstToggleRow, 0).run();
                        break;
                    case 2:
                        new proxy.ui.ProxyPanelRefresh(fragment.secondToggleRow, 0).run();
                        break;
                    case 3:
                        new proxy.ui.ProxyPanelTask(fragment.thirdToggleRow, 0).run();
                        break;
                    case 5:
                        new proxy.ui.RelayTask(fragment.extraToggleRow, 0).run();
                        break;
                }
                fragment.updateKeepScreenOn();
                break;
            }
            case 22:
                // AutoStartScheduler.reschedule's follow-up: arm the auto-start job while the
                // setting is on.
                if (prefs.PreferenceHelper.getBoolean((android.content.Context) value, "key_auto_start_setting", false)) {
                    autostart.AutoStartScheduler.scheduleJob((android.content.Context) value);
                }
                break;
            case 25: {
                // RelayHandler mode 1 stopped reading while its peer was full: read again once the
                // peer can take more (or is gone), else look again in 100 ms.
                io.netty.channel.Channel channel = (io.netty.channel.Channel) value;
                io.netty.channel.Channel peer = (io.netty.channel.Channel) ((app.proxy.RelayHandler) owner).channel;
                if (peer.isWritable() || !peer.isActive()) {
                    channel.config().setAutoRead(true);
                } else {
                    channel.eventLoop().schedule(this, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
                break;
            }
            default:
                break;
        }
    }
}

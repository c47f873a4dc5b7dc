/*
 * Runnable posted by RelayPanel and RelayClickListener, with three modes. Mode 0 redraws the relay
 * addresses and runs the fragment's pollTask. Mode 1 ends toggleRelay's busy window. Any other
 * mode stores the share checkbox and, while the relay runs, pushes the new value to it and calls
 * the fragment's vpnOptionRow.toggleProxy.
 */
package proxy.ui;

import android.content.Context;
import android.widget.CheckBox;

import prefs.PreferenceHelper;
import app.proxy.status.ProxyStatus;
import cn.lanvinia.proxyevery.MainFragment;

// 中继面板：信息刷新 / 防抖复位 / 共享选项保存
public final class RelayTask implements Runnable
{
    public final int mode;
    public final RelayPanel owner;

    public RelayTask(RelayPanel panel, int mode)
    {
        this.mode=mode;
        this.owner=panel;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
            {
                RelayPanel panel = owner;
                MainFragment fragment = panel.fragment;
                // The redraw is skipped while the fragment is detached.
                if (fragment.isAdded())
                {
                    panel.showRelayInfo();
                    fragment.pollTask.run();
                }
            }
            return;

            case 1:
            {
                RelayPanel panel = owner;
                MainFragment fragment = panel.fragment;
                // Unlike the other two modes, this one does not check isAdded, so busy is cleared
                // even after the fragment is detached.
                fragment.updateKeepScreenOn();
                panel.busy = false;
            }
            return;

            default:  // 保存共享选项，并同步给运行中的中继
            {
                RelayPanel panel = owner;
                MainFragment fragment = panel.fragment;
                if (fragment.isAdded())
                {
                    CheckBox shareBox = panel.shareBox;
                    boolean isChecked = shareBox.isChecked();
                    Context context = panel.context;
                    String key = "key_relay_pass_share";
                    // The preference is written before the running check, so the choice is kept
                    // even while the relay is stopped.
                    PreferenceHelper.putBoolean(context, key, isChecked);

                    boolean tcRunning = ProxyStatus.isTcRunning();
                    if (tcRunning)
                    {
                        CheckBox shareBox2 = panel.shareBox;
                        boolean isChecked2 = shareBox2.isChecked();
                        String tag = "tc";
                        String state = String.valueOf(isChecked2);
                        // Sent as "pass_tunnel" with ["tc", "true"] or ["tc", "false"], carrying
                        // the checkbox state as text.
                        ProxyStatus.updateStatus("pass_tunnel", new String[]{tag, state});

                        CheckBox shareBox3 = panel.shareBox;
                        boolean isChecked3 = shareBox3.isChecked();
                        // Sharing on calls toggleProxy(true) regardless of other proxies. Sharing
                        // off calls toggleProxy(false) only when http, s5 and ss are all stopped,
                        // so a running http proxy, for example, leaves it alone.
                        if (isChecked3)
                        {
                            fragment.vpnOptionRow.toggleProxy(true);
                        }
                        else if (!ProxyStatus.isHttpRunning() && !ProxyStatus.isS5Running() && !ProxyStatus.isSsRunning())
                        {
                            // 没有其他代理在运行时关闭主开关
                            fragment.vpnOptionRow.toggleProxy(false);
                        }
                    }
                }
            }
            return;
        }
    }
}

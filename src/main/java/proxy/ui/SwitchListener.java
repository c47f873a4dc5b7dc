/*
 * Checked-change handler for MainPanel. Kind 0 passes the main switch to toggleProxy. Any other
 * kind stores the cellular preference and, if the tunnel is running, asks the service to switch
 * networks. During that switch the checkbox is disabled, and panel.delayedStart is posted 6.5
 * seconds later to enable it again.
 */
package proxy.ui;

import android.view.View;
import android.widget.CompoundButton;

import app.proxy.status.ProxyStatus;
import cn.lanvinia.proxyevery.MainFragment;
import prefs.PreferenceHelper;

// MainPanel 的开关监听：按 kind 区分主开关与蜂窝网络开关
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener
{
    public final int kind;

    public final MainPanel panel;

    public SwitchListener(MainPanel panel, int kind)
    {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean value)
    {
        switch (kind)
        {
            case 0:
            {
                // 主开关
                panel.toggleProxy(value);
                return;
            }
            default:
            {
                // 蜂窝网络开关
                MainFragment mainFrag = panel.fragment;
                // While the fragment is detached the change is not saved at all.
                if (mainFrag.isAdded())
                {
                    String key = "focusUseCellular";
                    PreferenceHelper.putBoolean(panel.context, key, value);
                    boolean running = ProxyStatus.isTunnelRunning();
                    // With the tunnel stopped, only the preference changes and no command is sent.
                    if (running)
                    {
                        // 切换网络期间暂时禁用该选项
                        View networkBox = panel.networkBox;
                        networkBox.setEnabled(false);
                        panel.startServiceCommand("|network|");
                        DelayedStartTask delayedSwitch = panel.delayedStart;
                        View view = panel.view;
                        // panel.delayedStart must be a DelayedStartTask with a non-zero mode,
                        // because only that branch re-enables networkBox; mode 0 re-enables the
                        // main switch instead.
                        view.postDelayed(delayedSwitch, 6500L);
                    }
                }
                return;
            }
        }
    }
}

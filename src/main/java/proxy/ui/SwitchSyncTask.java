/*
 * Posted by toggleProxy 500 ms after a toggle. Mode 0 sets the main switch to the real tunnel
 * state while the fragment is added, then posts mode 1, which clears busy 300 ms later.
 */
package proxy.ui;

import android.widget.Switch;

import app.proxy.status.ProxyStatus;

// 同步主开关状态，随后解除防抖标记
public final class SwitchSyncTask implements Runnable
{
    public final int mode;

    public final MainPanel owner;

    public SwitchSyncTask(MainPanel ui, int mode)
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
                MainPanel mainPanel=owner;
                if(mainPanel.fragment.isAdded())
                {
                    Switch toggle=mainPanel.toggle;
                    toggle.setChecked(ProxyStatus.isTunnelRunning());
                    // busy is still true during this setChecked, so a toggle it triggers is
                    // ignored by toggleProxy. If the fragment is not added, mode 1 is never posted
                    // and busy stays true.
                    mainPanel.handler.postDelayed(new SwitchSyncTask(mainPanel, 1), 300L);
                }
            } return;
            default:
            {
                owner.busy=false;
            } return;
        }
    }
}

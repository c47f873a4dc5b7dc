/*
 * Mode 0 redraws the address line from the ipAddress, port and encryption preferences via
 * showServerInfo and runs pollTask, both only while the fragment is added. Any other mode updates
 * keep-screen-on and resets updating to false unconditionally.
 */
package proxy.ui;

public final class ProxyPanelTask implements Runnable
{
    public final int mode;

    public final ProxyPanel owner;

    public ProxyPanelTask(ProxyPanel ui, int mode)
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
                ProxyPanel ui=owner;
                if(ui.fragment.isAdded())
                {
                    ui.showServerInfo();
                    ui.fragment.pollTask.run();
                }
            } return;

            default:
            {
                owner.fragment.updateKeepScreenOn();
                owner.updating=false;
            } return;
        }
    }
}

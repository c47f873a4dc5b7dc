/*
 * Same two-mode runnable as the HTTP one, but mode 0 calls showSocksInfo. It redraws the SOCKS
 * address and runs pollTask only while the fragment is added. Any other mode updates
 * keep-screen-on and clears updating.
 */
package proxy.ui;

public final class ProxyPanelRefresh implements Runnable
{
    public final int mode;

    public final ProxyPanel owner;

    public ProxyPanelRefresh(ProxyPanel ui, int mode)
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
                    ui.showSocksInfo();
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

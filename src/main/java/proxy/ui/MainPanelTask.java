/*
 * Runnable for a ProxyPanel. Mode 0 redraws the HTTP address line and immediately runs the
 * fragment's pollTask, but only while the fragment is added. Any other mode updates the
 * keep-screen-on state and clears updating without checking attachment.
 */
package proxy.ui;

public final class MainPanelTask implements Runnable
{
    public final int mode;

    public final ProxyPanel owner;

    public MainPanelTask(ProxyPanel ui, int mode)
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
                    ui.showHttpInfo();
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

/*
 * Click handler for RelayPanel: mode 0 opens the relay remote dialog, and any other mode schedules
 * saving of the share checkbox.
 */
package proxy.ui;

import android.view.View;

import app.dialog.RelayConfigDialog;
import cn.lanvinia.proxyevery.MainFragment;

public final class RelayClickListener implements View.OnClickListener
{
    public final int mode;

    public final RelayPanel owner;

    public RelayClickListener(RelayPanel ui, int mode)
    {
        this.mode=mode;
        this.owner=ui;
    }

    @Override
    public final void onClick(View view)
    {
        switch(mode)
        {
            case 0:
            {
                // 打开中继远端配置对话框，回调为 RelayRestartTask
                RelayPanel ui = owner;
                // RelayRestartTask mode 0 may broadcast a relay restart and redraws the remote
                // line. The dialog is shown through the fragment's getFragmentManager, so the
                // panel's fragment must be set.
                RelayConfigDialog dialog = new RelayConfigDialog();
                RelayRestartTask onSaved = new RelayRestartTask(ui, 0);
                dialog.onSaved = onSaved;
                MainFragment fragment = ui.fragment;
                dialog.show(fragment.getFragmentManager(), "RelayConfigDialog");
            } return;

            default:
            {
                // 共享选项：稍后保存
                RelayPanel ui = owner;
                // RelayTask mode 2 runs 200 ms later on the panel's main-thread handler, checks
                // that the fragment is still added, and reads shareBox at that moment.
                RelayTask relayRunnable = new RelayTask(ui, 2);
                ui.handler.postDelayed(relayRunnable, 200L);
            } return;
        }
    }
}

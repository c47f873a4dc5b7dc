/*
 * Click handler for HelpPanel buttons. Mode 0 starts HowActivity from the panel's context, and any
 * other mode hands that context to AppHelper.openInstallPage. The context is read from the panel
 * when the click happens.
 */
package proxy.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import util.AppHelper;
import cn.lanvinia.proxyevery.HowActivity;

// HelpPanel 的点击监听：帮助与安装两处复用，按 mode 分支。
public final class HelpClickListener implements View.OnClickListener
{
    public final int mode;

    public final HelpPanel owner;

    public HelpClickListener(HelpPanel panel, int mode)
    {
        this.mode = mode;
        this.owner = panel;
    }

    @Override
    public final void onClick(View view)
    {
        // Any mode other than 0, not just 1, opens the install page.
        switch (mode)
        {
            case 0: // 打开帮助页
                Context context = owner.context;
                Intent intent = new Intent();
                intent.setClass(context, HowActivity.class);
                context.startActivity(intent);
                return;
            default: // 打开插件安装页
            {
                Context context2 = owner.context;
                AppHelper.openInstallPage(context2);
                return;
            }
        }
    }
}

/*
 * Handles clicks for three MainPanel controls, chosen by the kind given at construction. Kind 0
 * opens HowActivity. Kind 1 stores the auto-start checkbox state. Any other kind stores the UDP
 * checkbox state and may schedule a restart-check notice. Each branch reads the panel's context or
 * checkbox when the click happens, so the panel's fields must be set before the first click.
 */
package proxy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import util.AppHelper;
import prefs.PreferenceHelper;
import app.callbacks.RestartCheckToaster;
import cn.lanvinia.proxyevery.HowActivity;
import cn.lanvinia.proxyevery.MainFragment;

// MainPanel 的点击监听：帮助、自动启动、UDP 支持三处复用，按 kind 分支。
public final class ButtonListener implements View.OnClickListener
{
    public final int kind;
    public final MainPanel panel;

    public ButtonListener(MainPanel panel, int kind)
    {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view)
    {
        // Any kind other than 0 or 1 falls into the UDP branch, so a kind of 2 or 7 behaves the
        // same.
        switch (kind)
        {
            case 0: // 帮助
                Context context = panel.context;
                Intent intent = new Intent();
                intent.setClass(context, HowActivity.class);
                context.startActivity(intent);
                return;
            case 1: // 自动启动
            {
                MainPanel panel = this.panel;
                Context context2 = panel.context;
                // A CompoundButton flips its checked state before it calls onClick, so the stored
                // value matches what the user now sees.
                boolean isChecked = panel.autoStartBox.isChecked();
                PreferenceHelper.putBoolean(context2, "checkAutoStart", isChecked);
                return;
            }
            default: // UDP 支持
            {
                MainPanel panel = this.panel;
                Context context3 = panel.context;
                boolean isChecked = panel.udpBox.isChecked();
                PreferenceHelper.putBoolean(context3, "checkSupportUdp", isChecked);
                PackageInfo packageInfo = AppHelper.getPackageInfo(context3);
                // The restart check is posted only when AppHelper returns package info with
                // versionCode 21 or higher and the panel already has a fragment. For example,
                // versionCode 20 saves the preference and does nothing more. After 500 ms,
                // RestartCheckToaster runs on the fragment's mainHandler.
                if (packageInfo != null && packageInfo.versionCode >= 21)
                {
                    MainFragment mainFragment = panel.fragment;
                    if (mainFragment != null) 
                    {
                        mainFragment.mainHandler.postDelayed(new RestartCheckToaster(mainFragment, 1), 500L);
                        return;
                    }
                }
                return;
            }
        }
    }
}

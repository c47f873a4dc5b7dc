/*
 * Base class for the panels. It holds the context and root view given at construction, a fragment
 * reference assigned after construction, and a main-looper handler that subclasses use for delayed
 * UI work. startServiceCommand is how the panels send text commands such as "|bind|", "|network|"
 * or "|relay|" to CoreService.
 */
package proxy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.lanvinia.proxyevery.MainFragment;
import cn.lanvinia.proxyevery.core.CoreService;

import com.google.firebase.analytics.FirebaseAnalytics;

// 抽象基类：代理面板（通用工具方法）
public abstract class ServiceController
{
    public final Context context;
    public final View view;
    /**
     * Not set by the constructor, so it is null until assigned, and the panels use it without null
     * checks.
     */
    public MainFragment fragment;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ServiceController(Context context, View view)
    {
        this.context = context;
        this.view = view;
    }

    // 向 CoreService 发送命令并上报点击事件
    public final void startServiceCommand(String cmd)
    {
        Intent intent = new Intent();
        intent.putExtra("command", cmd);
        intent.putExtra("isFromUserAction", true);
        intent.setClass(context, CoreService.class);
        try
        {
            // Any exception from startService is swallowed, for example when the platform refuses
            // a background start. The analytics event below is still logged, so it records the
            // click rather than a successful start.
            context.startService(intent);
        }
        catch (Exception ignored) { }

        Bundle bundle = new Bundle();
        bundle.putString("server", cmd);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("event_click_start_server", bundle);
    }
}

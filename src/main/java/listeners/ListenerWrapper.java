package listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.lanvinia.proxyevery.HowActivity;
import cn.lanvinia.proxyevery.StartActivity;

import proxy.ui.RelayPanel;

/**
 * Click listener of several kinds, selected by kind, acting on target.
 */
public final class ListenerWrapper implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ListenerWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1:
                // The settings screen's back button.
                ((Activity) target).finish();
                break;
            case 2:
                // The splash screen's skip text.
                ((StartActivity) target).proceedToMain();
                break;
            case 3: {
                // The relay row's hint opens the how-to screen.
                Context context = ((RelayPanel) target).context;
                context.startActivity(new Intent(context, HowActivity.class));
                break;
            }
            default:
                break;
        }
    }
}

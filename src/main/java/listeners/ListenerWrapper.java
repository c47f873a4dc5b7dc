package listeners;

import android.view.View;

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
                ((android.app.Activity) target).finish();
                break;
            case 2:
                // The splash screen's skip text.
                ((cn.lanvinia.proxyevery.StartActivity) target).proceedToMain();
                break;
            case 3: {
                // The relay row's hint opens the how-to screen.
                android.content.Context context = ((proxy.ui.RelayPanel) target).context;
                context.startActivity(new android.content.Intent(context, cn.lanvinia.proxyevery.HowActivity.class));
                break;
            }
            default:
                break;
        }
    }
}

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
            default:
                break;
        }
    }
}

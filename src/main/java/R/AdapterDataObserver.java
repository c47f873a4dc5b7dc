/*
 * Relays data-set notifications to one of two targets chosen by kind. Kind 0 treats the target as
 * U0_2: it sets the flag b to true on change and false on invalidation, then re-broadcasts the
 * matching notification. Any other kind treats the target as y0_2: a change calls e() only while
 * Q_3 is showing, and invalidation calls dismiss().
 */
package R;

import android.database.DataSetObserver;

import l.U0_2;
import l.y0_2;

public final class AdapterDataObserver extends DataSetObserver {
    public final Object target;
    public final int kind;

    /**
     * kind must match the target's type; otherwise the cast in either callback throws
     * ClassCastException.
     */
    public AdapterDataObserver(int kind, Object target) {
        // 调用父类的构造方法
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged() {
        switch (kind) {
            case 0: {
                // 标记数据集有效
                U0_2 suggestionsAdapter = (U0_2) target;
                suggestionsAdapter.b = true;
                suggestionsAdapter.notifyDataSetChanged();
                break;
            }
            default: {
                y0_2 popup = (y0_2) target;
                // When Q_3 is not showing, a change does nothing at all.
                if (popup.Q_3.isShowing()) {
                    popup.e();
                }
                break;
            }
        }
    }

    @Override
    public final void onInvalidated() {
        switch (kind) {
            case 0: {
                // 标记数据集无效
                U0_2 suggestionsAdapter = (U0_2) target;
                suggestionsAdapter.b = false;
                suggestionsAdapter.notifyDataSetInvalidated();
                break;
            }
            default: {
                y0_2 popup = (y0_2) target;
                popup.dismiss();
                break;
            }
        }
    }
}

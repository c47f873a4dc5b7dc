/*
 * Runnable that asks ProxyStatus to check each proxy for a restart and shows one long toast if any
 * check reports a restart. Kind 0 checks the http, s5, ss and tc keys; any other kind checks all
 * but http. Both kinds do nothing once the fragment is detached or has no activity.
 */
package app.callbacks;

import android.widget.Toast;

import cn.lanvinia.proxyevery.MainFragment;
import cn.lanvinia.proxyevery.R;

import app.proxy.status.ProxyStatus;

public final class RestartCheckToaster implements Runnable {
    public final int kind;
    public final MainFragment fragment;

    public RestartCheckToaster(MainFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainFragment fragment = this.fragment;
                // Stops when isAdded() is false or getActivity() is null, since the activity is the toast's context.
                if (!fragment.isAdded() || fragment.getActivity() == null) {
                    break;
                }

                // Uses non-short-circuit |= so every updateStatus call runs even after one returns
                // 1; for example, http returning 1 and the others 0 still sends all four checks
                // and yields a single toast.
                boolean anyRestarted = false;
                // Each getClass() call throws a NullPointerException if that row is null, before
                // its key is checked.
                fragment.firstToggleRow.getClass();
                anyRestarted |= ProxyStatus.updateStatus("check_restart", ProxyStatus.httpKey) == 1;
                fragment.secondToggleRow.getClass();
                anyRestarted |= ProxyStatus.updateStatus("check_restart", ProxyStatus.s5Key) == 1;
                fragment.thirdToggleRow.getClass();
                anyRestarted |= ProxyStatus.updateStatus("check_restart", ProxyStatus.ssKey) == 1;
                fragment.extraToggleRow.getClass();
                anyRestarted |= ProxyStatus.updateStatus("check_restart", ProxyStatus.tcKey) == 1;
                if (anyRestarted) {
                    Toast.makeText(fragment.getActivity(), R.string.toast_check_restart, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                MainFragment fragment = this.fragment;
                if (!fragment.isAdded() || fragment.getActivity() == null) {
                    break;
                }

                // Same flow as kind 0 but starting from the s5 key, so the http proxy is never
                // checked here.
                boolean anyRestarted = false;
                fragment.secondToggleRow.getClass();
                anyRestarted |= ProxyStatus.updateStatus("check_restart", ProxyStatus.s5Key) == 1;
                fragment.thirdToggleRow.getClass();
                anyRestarted |= ProxyStatus.updateStatus("check_restart", ProxyStatus.ssKey) == 1;
                fragment.extraToggleRow.getClass();
                anyRestarted |= ProxyStatus.updateStatus("check_restart", ProxyStatus.tcKey) == 1;
                if (anyRestarted) {
                    Toast.makeText(fragment.getActivity(), R.string.toast_check_restart, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}

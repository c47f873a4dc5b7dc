/*
 * Main-thread runnable for the fragment. Kind 0 refreshes the four proxy rows' traffic figures and
 * syncs the VPN switch with the tunnel state; any other kind defers listener wiring until the
 * current thread's message queue goes idle.
 */
package app.callbacks;

import android.os.Looper;

import cn.lanvinia.proxyevery.MainFragment;

import app.proxy.status.ProxyStatus;

public final class FragmentRefresher implements Runnable {
    public final int kind;
    public final MainFragment fragment;

    public FragmentRefresher(MainFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainFragment fragment = this.fragment;
                // Skips the refresh when the fragment is detached, so a late post does not touch
                // the rows of a fragment no longer in its activity.
                if (fragment.isAdded()) {
                    fragment.thirdToggleRow.updateTunnelTraffic();
                    fragment.firstToggleRow.updateHttpTraffic();
                    fragment.secondToggleRow.updateSocksTraffic();
                    fragment.extraToggleRow.updateRelayTraffic();
                    fragment.vpnOptionRow.toggle.setChecked(ProxyStatus.isTunnelRunning());
                }
                break;
            }
            default: {
                MainFragment fragment = this.fragment;
                fragment.getClass();
                Looper.myQueue().addIdleHandler(new IdleListenerHandler(0, fragment));
                break;
            }
        }
    }
}

/*
 * One-shot idle handler that either attaches all of the main fragment's click and check listeners
 * (kind 0) or runs a wrapped Runnable and logs it. Because queueIdle returns false, the queue
 * removes the handler after its first call, so each instance acts once.
 */
package app.callbacks;

import android.os.MessageQueue;
import android.util.Log;

import cn.lanvinia.proxyevery.MainFragment;

import listeners.CheckedChangeListener;
import listeners.ListenerWrapper;
import proxy.ui.ButtonListener;
import proxy.ui.HelpClickListener;
import proxy.ui.HelpPanel;
import proxy.ui.MainPanel;
import proxy.ui.ProxyPanel;
import proxy.ui.RelayClickListener;
import proxy.ui.RelayPanel;
import proxy.ui.SwitchListener;

public final class IdleListenerHandler implements MessageQueue.IdleHandler {
    public final int kind;
    public final Object target;

    public IdleListenerHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean queueIdle() {
        switch (kind) {
            case 0: {
                // Kind 0 needs a MainFragment target, or this cast throws ClassCastException. The
                // first three rows are all ProxyPanel, yet each gets a fresh CheckedChangeListener
                // with a different first argument (1, 3, 2).
                MainFragment mainFragment = (MainFragment) target;

                ProxyPanel firstRow = mainFragment.firstToggleRow;
                firstRow.toggle.setOnCheckedChangeListener(new CheckedChangeListener(1, firstRow));

                ProxyPanel secondRow = mainFragment.secondToggleRow;
                secondRow.toggle.setOnCheckedChangeListener(new CheckedChangeListener(3, secondRow));

                ProxyPanel thirdRow = mainFragment.thirdToggleRow;
                thirdRow.toggle.setOnCheckedChangeListener(new CheckedChangeListener(2, thirdRow));

                RelayPanel relayRow = mainFragment.extraToggleRow;
                relayRow.toggle.setOnCheckedChangeListener(new CheckedChangeListener(4, relayRow));
                relayRow.remoteText.setOnClickListener(new RelayClickListener(relayRow, 0));
                relayRow.shareBox.setOnClickListener(new RelayClickListener(relayRow, 1));
                // The relay hint text takes a ListenerWrapper of kind 3 rather than a
                // RelayClickListener, unlike the row's other two clickable controls.
                relayRow.hintText.setOnClickListener(new ListenerWrapper(3, relayRow));

                MainPanel optionRow = mainFragment.vpnOptionRow;
                // The option row uses check-change listeners for its two switches and click
                // listeners, numbered 0 to 2, for its hint text and two boxes.
                optionRow.toggle.setOnCheckedChangeListener(new SwitchListener(optionRow, 0));
                optionRow.hintText.setOnClickListener(new ButtonListener(optionRow, 0));
                optionRow.autoStartBox.setOnClickListener(new ButtonListener(optionRow, 1));
                optionRow.udpBox.setOnClickListener(new ButtonListener(optionRow, 2));
                optionRow.networkBox.setOnCheckedChangeListener(new SwitchListener(optionRow, 1));

                HelpPanel statusRow = mainFragment.statusRow;
                statusRow.titleText.setOnClickListener(new HelpClickListener(statusRow, 0));
                statusRow.subText.setOnClickListener(new HelpClickListener(statusRow, 1));
                break;
            }
            default: {
                // Any non-zero kind needs a Runnable target, which runs synchronously on the
                // looper thread before it is logged under tag xsp.
                Runnable runnable = (Runnable) target;
                runnable.run();
                Log.d("xsp", runnable.toString());
                break;
            }
        }
        return false;
    }
}

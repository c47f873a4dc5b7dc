/*
 * Shows a non-cancelable reward prompt whose OK button works only while
 * ActivityTracker.INSTANCE.state holds an entry of kind 1. Otherwise OK stays disabled while a
 * 15-second animator counting 0 to 99 feeds a ProgressListener that holds this dialog. OK clears
 * the ready entry's listener and shows it through the tracker, and cancel queues an
 * IndexedRunnable in pendingAction, which onCreate() clears. EventBus registration lasts from
 * onCreateView() to onDestroyView().
 */
package app.dialog;

import tasks.IndexedRunnable;

import app.anim.ProgressListener;

import app.event.RewardAdLoadedEvent;

import state.ParsedAddress;

import util.AppHelper;

import ads.ActivityTracker;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cn.lanvinia.proxyevery.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dialog with OK, cancel and info buttons. OK stays disabled unless
 * ActivityTracker.INSTANCE.state exists with kind 1.
 */
public class AdDialog extends DialogFragment implements View.OnClickListener{

    public TextView cancelButton;
    public TextView okButton;
    public TextView infoButton;
    /**
     * Created on every onCreateView() but started only when no kind-1 entry is ready;
     * onDestroyView() cancels and nulls it either way.
     */
    public ValueAnimator progressAnimator;

    public AdDialog() {
        Log.d("AD", "AdDialog");
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // onDestroyView() makes the matching unregister call, so keep the two in step.
        EventBus.getDefault().register(this);
        // With attachToRoot true, LayoutInflater returns the parent itself when one is given and
        // the inflated view only when the parent is null, so the lookups below search whichever
        // came back.
        final View view = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_ad, viewGroup, true);

        this.cancelButton = view.findViewById(R.id.btnCancel);
        this.okButton = view.findViewById(R.id.btnOk);
        this.infoButton = view.findViewById(R.id.btnInfo);
        TextView noteTv = view.findViewById(R.id.tv_note);
        noteTv.setText(getResources().getString(R.string.free_connection_note));

        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
        this.infoButton.setOnClickListener(this);

        // Counts 0 to 99 over the 15000 ms set below; DecelerateInterpolator makes early values
        // climb fast and the last ones slowly.
        this.progressAnimator = ValueAnimator.ofInt(0, 99);

        ParsedAddress currentAd = ActivityTracker.INSTANCE.state;

        // State is read once here, so an entry that becomes ready later does not enable OK from
        // this method.
        if (currentAd != null && currentAd.kind == 1) {
            this.okButton.setEnabled(true);
            this.okButton.setText(getString(R.string.ok));
        } else {
            this.okButton.setEnabled(false);
            this.okButton.setText(getResources().getString(R.string.wait_seconds,"0%"));

            this.progressAnimator.addUpdateListener(
                    new ProgressListener(1,this));
            this.progressAnimator.setDuration(15000L);
            this.progressAnimator.setInterpolator(new DecelerateInterpolator());
            this.progressAnimator.start();
        }

        return view;
    }

    @Override
    public final void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Null if onCreateView() never ran or this already ran. Clearing the field keeps a
        // repeated call from touching a cancelled animator.
        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
            this.progressAnimator = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onStart() {
        super.onStart();
        final Dialog dialog = this.getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Not cancelable, so back presses and outside taps do not close it; only the buttons
            // dismiss it.
            dialog.setCancelable(false);
            final Window window = dialog.getWindow();
            // Full width, with the height fitted to the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
        }

        // Logged on each onStart(), so a dialog brought back to the foreground counts as shown
        // again.
        FirebaseAnalytics.getInstance(this.getContext()).logEvent("event_show_reward_dialog", null);
    }

    @Override
    public final void onClick(final View view) {
        // Clicks arriving after the fragment is detached are dropped, so getContext() below always
        // has a host.
        if (!this.isAdded()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btnOk: {
                FirebaseAnalytics.getInstance(this.getContext()).logEvent("event_show_reward_ok", null);

                ParsedAddress currentAd = ActivityTracker.INSTANCE.state;

                // Only an ad in kind 1 has its listener cleared, while holding that ad's own lock,
                // and is shown.
                if (currentAd != null && currentAd.kind == 1) {
                    synchronized (currentAd) {
                        currentAd.setListener(null);
                    }
                    ActivityTracker.INSTANCE.show();
                }

                // Reached whether or not an entry was shown, so OK always closes the dialog.
                this.dismiss();
                break;
            }
            case R.id.btnCancel: {
                this.dismiss();

                ActivityTracker activityTracker = ActivityTracker.INSTANCE;

                ParsedAddress currentAd = activityTracker.state;

                // The IndexedRunnable is scheduled only when no ad is ready and nothing is pending
                // yet, so an existing pending task is never replaced. onCreate() clears pending
                // whenever it runs.
                if ((currentAd == null || currentAd.kind != 1) && activityTracker.pendingAction == null) {
                    // 17 and the tracker are passed as given; the task is only stored here, not
                    // run.
                    activityTracker.pendingAction = new IndexedRunnable(17,activityTracker);
                }

                break;
            }
            case R.id.btnInfo:
                AppHelper.openInfoPage(this.getContext());
                break;
        }
    }

    /**
     * Empty and with no super call, so DialogFragment's own onDismiss handling does not run for
     * this dialog.
     */
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        // onCreate() runs before onCreateView(), so a task queued by an earlier dialog's cancel is
        // dropped as soon as a new AdDialog is created.
        super.onCreate(bundle);
        // clear any pending task
        ActivityTracker.INSTANCE.pendingAction = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRewardAdLoaded(RewardAdLoadedEvent event) {
    }

}

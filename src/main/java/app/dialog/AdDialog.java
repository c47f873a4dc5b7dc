package app.dialog;

import C5.l_2;

import app.tasks.IndexedRunnable;

import app.anim.ProgressListener;

import app.event.RewardAdLoadedEvent;

import app.core.ParsedAddress;

import app.util.AppHelper;

import ads.ActivityTracker;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.j_2;

import cn.lanvinia.proxyevery.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Dialog with OK, cancel and info buttons. OK stays disabled unless
 * ActivityTracker.instance.currentAd exists with state 1.
 */
public class AdDialog extends j_2 implements View.OnClickListener{

    public TextView cancelButton;
    public TextView okButton;
    public TextView infoButton;
    public ValueAnimator progressAnimator;

    public AdDialog() {
        Log.d("AD", "AdDialog");
    }

    @Override
    public final View z(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        // B() makes the matching C5.e_2.b().k(this) call, so keep the two in step.
        C5.e_2.b().i(this);
        final View view = LayoutInflater.from(this.q()).inflate(R.layout.dialog_ad, viewGroup, true);

        this.cancelButton = view.findViewById(R.id.btnCancel);
        this.okButton = view.findViewById(R.id.btnOk);
        this.infoButton = view.findViewById(R.id.btnInfo);
        TextView noteTv = view.findViewById(R.id.tv_note);
        noteTv.setText(t().getString(R.string.free_connection_note));

        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
        this.infoButton.setOnClickListener(this);

        // Created on both branches, but started only when no ad in state 1 is present.
        this.progressAnimator = ValueAnimator.ofInt(0, 99);

        ParsedAddress currentAd = ActivityTracker.instance.currentAd;

        if (currentAd != null && currentAd.state == 1) {
            this.okButton.setEnabled(true);
            this.okButton.setText(u(R.string.ok));
        } else {
            this.okButton.setEnabled(false);
            // The label starts at 0%, and ProgressListener(1, this) receives the 0..99 animation
            // updates.
            this.okButton.setText(t().getString(R.string.wait_seconds,"0%"));

            this.progressAnimator.addUpdateListener(
                    new ProgressListener(1,this));
            // Runs for 15 seconds with deceleration, so the value climbs fast at first and slows
            // near 99. It never reaches 100 on its own.
            this.progressAnimator.setDuration(15000L);
            this.progressAnimator.setInterpolator(new DecelerateInterpolator());
            this.progressAnimator.start();
        }

        return view;
    }

    @Override
    public final void A() {
        T = true;
    }

    @Override
    public final void B() {
        C5.e_2.b().k(this);
        // Null if z() never ran or B() already ran. Clearing the field keeps a repeated B() from
        // touching a cancelled animator.
        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
            this.progressAnimator = null;
        }
        super.B();
    }

    @Override
    public final void F() {
        T = true;
    }

    @Override
    public final void H() {
        super.H();
        final Dialog dialog = this.t0;
        if (dialog != null && dialog.getWindow() != null) {
            // Back presses and outside touches cannot close this dialog, so only the buttons
            // dismiss it.
            dialog.setCancelable(false);
            final Window window = dialog.getWindow();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height fitted to
            // the content.
            window.setLayout(-1, -2);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            // 17 is Gravity.CENTER.
            attributes.gravity = 17;
            attributes.width = -1;
            window.setAttributes(attributes);
        }

        FirebaseAnalytics.getInstance(this.q()).a("event_show_reward_dialog", null);
    }

    @Override
    public final void onClick(final View view) {
        if (!this.v()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btnOk: {
                FirebaseAnalytics.getInstance(this.q()).a("event_show_reward_ok", null);

                ParsedAddress currentAd = ActivityTracker.instance.currentAd;

                // The listener is cleared only for an ad in state 1, and only while holding that
                // ad's own lock.
                if (currentAd != null && currentAd.state == 1) {
                    synchronized (currentAd) {
                        currentAd.setListener(null);
                    }
                }

                this.P(false, false);
                break;
            }
            case R.id.btnCancel: {
                this.P(false, false);

                ActivityTracker activityTracker = ActivityTracker.instance;

                ParsedAddress currentAd = activityTracker.currentAd;

                // The IndexedRunnable is scheduled only when no ad is ready and nothing is pending
                // yet, so an existing pending task is never replaced. y() clears pending whenever
                // it runs.
                if ((currentAd == null || currentAd.state != 1) && activityTracker.pending == null) {
                    activityTracker.pending = new IndexedRunnable(17,activityTracker);
                }

                break;
            }
            case R.id.btnInfo:
                AppHelper.openInfoPage(this.q());
                break;
        }
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
    }

    @Override
    public final void y(final Bundle bundle) {
        super.y(bundle);
        // clear any pending task
        ActivityTracker.instance.pending = null;
    }

    @l_2(threadMode = ThreadMode.MAIN)
    public void onEventRewardAdLoaded(RewardAdLoadedEvent event) {
    }

}

/*
 * Click listener that forwards every click on its view to the shared ActivityTracker instance's
 * perform call.
 */
package app.callbacks;

import android.view.View;

import ads.ActivityTracker;

public final class ButtonClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        ActivityTracker.INSTANCE.perform();
    }
}

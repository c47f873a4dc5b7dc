/*
 * Applies a requested side-sheet state when d is called, ignoring its view argument. States 1 and
 * 2 are rejected. Without a live sheet view the state goes straight to the behavior's s method.
 * Otherwise a runnable built from the behavior and state runs now, or is posted when a layout is
 * pending.
 */
package app.sidesheet.ui;

import C.n_2;

import M.F_2;

import N.u_2;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;

public final class StateSettleCallback implements u_2 {
    public final SideSheetBehavior behavior;
    public final int state;

    public StateSettleCallback(SideSheetBehavior behavior, int state) {
        this.behavior = behavior;
        this.state = state;
    }

    @Override
    public boolean d(View view) {
        SideSheetBehavior behavior = this.behavior;
        int state = this.state;
        // Rejects these states with IllegalArgumentException. For example, state 2 gives
        // "STATE_SETTLING should not be set externally."
        if (state == 1 || state == 2) {
            throw new IllegalArgumentException(d1.b_2.j(new StringBuilder("STATE_"), state == 1 ? "DRAGGING" : "SETTLING",
                    " should not be set externally."));
        }
        Reference sheetRef = behavior.o;
        // An unset reference or a collected view takes the direct path.
        if (sheetRef == null || sheetRef.get() == null) {
            behavior.s(state);
        } else {
            View sheetView = (View) behavior.o.get();
            n_2 runnable = new n_2(behavior, state, 2);
            ViewParent parent = sheetView.getParent();
            // Defer the state change until the pending layout pass has run
            if (parent != null && parent.isLayoutRequested() && F_2.b(sheetView)) {
                sheetView.post(runnable);
            } else {
                runnable.run();
            }
        }
        // Reports true whenever no exception was thrown.
        return true;
    }
}

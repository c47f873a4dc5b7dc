/*
 * Saves the side sheet's state value across instance-state saving by writing it after the
 * superclass data and reading it back in the same order.
 */
package app.sidesheet.ui;

import F2.f_2;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends S.b_2 {
    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new f_2(4);
    public final int sideSheetState;

    public SideSheetSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // Read after the superclass fields to mirror writeToParcel. Changing one order without the
        // other breaks restore.
        sideSheetState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(sideSheetState);
    }

    public SideSheetSavedState(
            AbsSavedState superState,
            SideSheetBehavior behavior) {
        super(superState);
        this.sideSheetState = behavior.h;
    }
}

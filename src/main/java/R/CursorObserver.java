/*
 * On each change to the observed content, requeries the adapter's cursor t and stores the boolean
 * result in b. It skips the requery when f is false, or when t is null or closed, and it accepts
 * self-notifications.
 */
package R;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import l.U0_2;

public final class CursorObserver extends ContentObserver {
    public final U0_2 adapter;

    public CursorObserver(U0_2 suggestionsAdapter) {
        // The no-argument Handler binds onChange delivery to the looper of the thread that
        // constructs this observer, so that thread must have one.
        super(new Handler());
        this.adapter = suggestionsAdapter;
    }

    @Override // android.database.ContentObserver
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z) {
        c_2 cursorAdapter = this.adapter;
        Cursor cursor;
        if (!cursorAdapter.f || (cursor = cursorAdapter.t) == null || cursor.isClosed()) {
            return;
        }
        cursorAdapter.b = cursorAdapter.t.requery();
    }
}

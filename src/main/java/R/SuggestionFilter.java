/*
 * Filter that builds suggestion cursors in performFiltering and hands them back to the adapter in
 * publishResults. It queries through U0_2.l with field C and the query text, but only while view B
 * and its window are both visible. A new non-null cursor is passed to c(), and
 * convertResultToString maps a row through d().
 */
package R;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import l.U0_2;

public final class SuggestionFilter extends Filter {

    /**
     * Must be assigned, as a U0_2, before the filter runs, because every method dereferences it.
     */
    public c_2 adapter;

    @Override
    public final CharSequence convertResultToString(Object obj) {
        Cursor cursor = (Cursor) obj;
        return ((U0_2) adapter).d(cursor);
    }

    @Override
    public final FilterResults performFiltering(CharSequence sequence) {
        U0_2 suggestionsAdapter = (U0_2) this.adapter;
        // A null constraint is queried as the empty string.
        String query = sequence == null ? "" : sequence.toString();
        View view = suggestionsAdapter.B;
        Cursor cursor = null;
        // 0 is View.VISIBLE for both checks; a hidden view or window yields an empty result
        // without querying.
        if (view.getVisibility() == 0 && view.getWindowVisibility() == 0) {
            try {
                cursor = suggestionsAdapter.l(suggestionsAdapter.C, query);
                if (cursor != null) {
                    // 触发查询执行
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                // A failing query is logged and reported as count 0 with null values.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }
        FilterResults filterResults = new FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }


    @Override
    public final void publishResults(CharSequence sequence, FilterResults filterResults) {
        c_2 cursorAdapter = adapter;
        Cursor cursor = cursorAdapter.t;
        // Null values keep the current cursor, and a result identical to t is not passed to c()
        // again.
        if (filterResults.values != null && filterResults.values != cursor) {
            Cursor cursor2 = (Cursor) filterResults.values;
            ((U0_2) cursorAdapter).c(cursor2);
        }
    }
}

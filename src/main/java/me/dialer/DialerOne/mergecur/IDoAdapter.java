/*
 * ListAdapter contract that MergeAdapter stacks and drives: cursor swap and close, cache
 * invalidation, loading flag, query filtering and stopping of pending requests.
 */
package me.dialer.DialerOne.mergecur;

import android.database.Cursor;
import android.widget.ListAdapter;

public interface IDoAdapter extends ListAdapter {
    void changeCursor(Cursor cursor);
    void invalidateCache();
    boolean isLoading();
    void setLoading(boolean loading);
    void doFilter(String query);
    void stopRequestProcessing();
    void closeCursor();
}

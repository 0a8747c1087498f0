/*
 * Feeds leaderboard rows from a Cursor, creating a LeaderboardUserView in code for each row and
 * letting it read its fields from the cursor.
 */
package com.calrilin.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.calrilin.app.widget.LeaderboardUserView;

public class LeaderboardUserAdapter extends CursorAdapter {

    public LeaderboardUserAdapter(Context context, Cursor c) {
        // Passing false turns off automatic requery when content changes.
        super(context, c, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new LeaderboardUserView(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if(view != null) {
            LeaderboardUserView modelView = (LeaderboardUserView)view;
            modelView.bindModel(cursor);
        }
    }

    @Override
    public Cursor getItem(int position) {
        Object object = super.getItem(position);
        // Returns null rather than throwing when the base item is not a Cursor.
        object = object instanceof Cursor ? (Cursor)object : null;
        return (Cursor)object;
    }
}

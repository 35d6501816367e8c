/*
 * Shows the favourite channels in a vertical RecyclerView that is built in code, and refills it
 * from the database on every resume, so rows added or removed on other screens appear when this
 * one comes back. onCreateView must run before onResume, because it creates both the helper and
 * the adapter that onResume uses. The list holds the focus itself and passes D-pad up and down to
 * the adapter, which decides whether the selection moves.
 */
package com.lorrovia.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrovia.R;
import com.lorrovia.adapter.FavouriteChannelAdapter;
import com.lorrovia.db.DatabaseHelper;

/**
 * The favourite channels, read again each time the screen resumes. D-pad up and down move the
 * selection.
 */
public class FavouriteChannelFragment extends Fragment {

    /** FavouriteChannelAdapter reads the favourites through this, so it is set before the adapter is built. */
    public static DatabaseHelper databaseHelper;

    private FavouriteChannelAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view replaces the shared static helper with one bound to the current activity.
        databaseHelper = new DatabaseHelper(getActivity());
        // The adapter starts with a null list and gets its rows only in onResume.
        adapter = new FavouriteChannelAdapter(getActivity(), null, R.layout.row_home_channel_item);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The list itself takes the focus, so that the D-pad reaches the key listener, not a row.
        recyclerView.setFocusable(true);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Only key-down events are handled, so key-up never moves the selection a second time. The
        // adapter's boolean is returned, so a key the adapter does not use is left unconsumed and
        // the platform's normal focus handling still gets it.
        recyclerView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return adapter.tryMoveSelection(layoutManager, 1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return adapter.tryMoveSelection(layoutManager, -1);
            }
            return false;
        });
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows are read again on every resume, so a favourite removed elsewhere disappears
        // without a restart.
        adapter.addChannelFavouriteList(databaseHelper.getChannelFavorite());
        adapter.notifyDataSetChanged();
    }
}

/*
 * Shows a list of tags read from a content URI passed in the fragment's arguments. Only rows with
 * delete_flag=0 are kept, sorted by name. reloadFromArguments builds a fresh adapter and starts or
 * restarts a CursorLoader. The loader callbacks swap each new cursor into that adapter and
 * re-check the remembered row. While the fragment is resumed, an observer on the tag table
 * restarts the loader whenever tag data changes. The checked row survives state saves, and any row
 * click broadcasts a tab switch.
 */
package com.galnovia.yunzhai.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.L;

/**
 * The <code>InfoCategoryTagFragment</code> fragment displays a list of the tags.
 *
 */
public class InfoCategoryTagFragment extends ListFragment {
    /**
     * Bundle key under which onSaveInstanceState stores mCheckedPosition and onActivityCreated
     * reads it back.
     */
    private static final String STATE_CHECKED_POSITION = "checkedPosition";

    /**
     * Replaced on every successful reloadFromArguments; the loader callbacks always swap cursors
     * into whichever adapter is current.
     */
    private CursorAdapter mAdapter;
    private Uri mUri;
    /**
     * INVALID_POSITION (-1) means no row to re-check; onLoadFinished only re-checks when this is 0
     * or more.
     */
    private int mCheckedPosition = ListView.INVALID_POSITION;

    /** Create a new instance of the fragment */
    public static InfoCategoryTagFragment newInstance(Uri uri) {
        InfoCategoryTagFragment f = new InfoCategoryTagFragment();
        Bundle args = new Bundle();
        // Stored under the "uri" key, which is the key reloadFromArguments reads back.
        args.putParcelable("uri", uri);
        f.setArguments(args);
        return f;
    }

    /** Create view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_tag, null);
    }

    /** Prepare views. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	L.d(this, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Registering the list lets a long press on a row reach onCreateContextMenu.
        registerForContextMenu(getListView());
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Passing false lets initLoader reconnect to a loader that already exists under UPDATE_ID
        // instead of querying again.
        reloadFromArguments(getArguments(), false);
        // The restore must come after reloadFromArguments, which resets mCheckedPosition to
        // INVALID_POSITION.
        if (savedInstanceState != null)
        {
            mCheckedPosition = savedInstanceState.getInt(STATE_CHECKED_POSITION, ListView.INVALID_POSITION);
        }
    }

    /** Reload list. */
    public void reloadFromArguments(Bundle arguments, boolean reloadData) {
        // Load new arguments
        mCheckedPosition = ListView.INVALID_POSITION;
        mUri = arguments.getParcelable("uri");
        // With no URI, no adapter is set and no loader starts, so the list stays empty; onResume
        // and the observer also skip work in this case.
        if (mUri == null) {
        	L.w(this, "mUri is null");
            return;
        }
        L.d(this, "reloadFromArguments: " + mUri.toString());

        // The adapter starts with no cursor, so rows appear only once onLoadFinished swaps one in.
        mAdapter = new TagCursorAdapter(getActivity(), null);
        setListAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        if (!reloadData) {
        	getLoaderManager().initLoader(UPDATE_ID, null, mLoaderCallback);
        } else {
        	// restartLoader drops the old loader's result and queries again with the current mUri.
        	getLoaderManager().restartLoader(UPDATE_ID, null, mLoaderCallback);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            // Only UPDATE_ID yields a loader; any other id returns null.
            if (id == UPDATE_ID) {
                loader = new CursorLoader(getActivity(), mUri,
                        TagQuery.PROJECTION, "delete_flag=0", null,
                        "name ASC");
                // Content changes are delivered at most once every 2000 ms, which batches bursts
                // of updates into one reload.
                loader.setUpdateThrottle(2000L);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
            // Check that we got a valid cursor
            if (newCursor == null) {
                // A null cursor leaves the adapter's previous cursor in place.
                L.w(this, "onLoadFinished failed for Cursor is null");
                return;
            }

            // swapCursor does not close the old cursor; the loader owns and closes it.
            mAdapter.swapCursor(newCursor);

            // The view check matters because getListView throws when the fragment's content view
            // does not exist.
            if (mCheckedPosition >= 0 && getView() != null) {
                getListView().setItemChecked(mCheckedPosition, true);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // This is called when the last Cursor provided to onLoadFinished
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
            mAdapter.swapCursor(null);
        }
    };

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, and onChange
     * runs there.
     */
    private ContentObserver mChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive while detached or before any URI is loaded, and then there is
            // nothing to query.
            if (getActivity() == null || mUri == null) {
                return;
            }
            getLoaderManager().restartLoader(UPDATE_ID, null, mLoaderCallback);
        };
    };

    @Override
    public void onResume() {
    	L.d(this, "onResume");
        super.onResume();

        // The observer watches the tag table and its descendant URIs whatever mUri is, and only
        // between onResume and onPause.
        getActivity().getContentResolver().registerContentObserver(
                GalnoviaContract.TagTable.CONTENT_URI, true, mChangesObserver);
       
        if (mUri != null) {
        	// Each resume forces a fresh query, catching changes that happened while paused and
        	// unobserved.
        	getLoaderManager().restartLoader(UPDATE_ID, null, mLoaderCallback);
        }
    }

    @Override
    public void onPause() {
    	L.d(this, "onPause");
        super.onPause();

        // Unregistering here balances the registration in onResume, so the observer is never
        // registered twice.
        getActivity().getContentResolver().unregisterContentObserver(mChangesObserver);
    }

    /**
     * Creates a context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids reuse UPDATE_ID and DELETE_ID, so the rename item shares id 1 with the loader.
        menu.setHeaderTitle(R.string.main_tag);

        // update
        MenuItem itemResult1 = menu.add(Menu.NONE, UPDATE_ID, Menu.NONE, "重命名");
        MenuItemCompat.setShowAsAction(itemResult1, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // delete
        MenuItem itemResult2 = menu.add(Menu.NONE, DELETE_ID, Menu.NONE, "删除");
        MenuItemCompat.setShowAsAction(itemResult2, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Handles a click on a context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Returning true marks every context item as handled.
        return true;
    }

    /** Handles list item clicks. */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position is saved in onSaveInstanceState and re-checked after the next load
        // finishes.
        mCheckedPosition = position;
        // Every item click sends the same tab switch to index 1, the notes tab, whatever row was
        // clicked.
        Intent intent = new Intent("com.galnovia.yunzhai.action.CHANGE_TAB");
        intent.putExtra("index", 1);
        getActivity().sendBroadcast(intent);
    }
    
    /** Handles instance state saving. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onActivityCreated reads this back after reloadFromArguments has reset it.
        outState.putInt(STATE_CHECKED_POSITION, mCheckedPosition);
    }

    /**
     * The cursor adapter.
     */
    private class TagCursorAdapter extends CursorAdapter {
        public TagCursorAdapter(Context context, Cursor cursor) {
            // Flags 0 keep the adapter from observing or requerying on its own; the loader
            // supplies each refreshed cursor.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds each row view itself.
            return LayoutInflater.from(context).inflate(R.layout.fragment_category_tag_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The indexes come from TagQuery and match PROJECTION order: name at 2, info_count at
            // 3.
            String tag_name = cursor.getString(InfoCategoryTagFragment.TagQuery.TAG_NAME);
            int tag_info_count = cursor.getInt(InfoCategoryTagFragment.TagQuery.TAG_INFO_COUNT);

            TextView nameTextView = (TextView) view.findViewById(R.id.cate_tag_name);
            nameTextView.setText(tag_name);
            TextView countTextView = (TextView) view.findViewById(R.id.cate_tag_info_count);
            // For example, an info_count of 5 shows as "5 条信息".
            countTextView.setText(String.valueOf(tag_info_count) + " 条信息");
        }
    }

    /**
     * {@link com.galnovia.yunzhai.provider.GalnoviaContract.TagTable} query parameters.
     */
    public interface TagQuery {
        /** An identifier for the loader. */
        static final int _TOKEN = 1;

        /** Projection for query in getLoaderCallbacks. */
        static final String[] PROJECTION = {
        	"_id",
        	"tid",
            "name",
            "info_count",
        };

        /** Column indexes. */
        static final int TAG_ID = 0;
        /**
         * Each index must equal the column's position in PROJECTION; reordering PROJECTION means
         * updating these too.
         */
        static final int TAG_TID = 1;
        static final int TAG_NAME = 2;
        static final int TAG_INFO_COUNT = 3;
    }    
    /**
     * This serves both as the loader id and as the rename context-menu item id.
     */
    static final int UPDATE_ID = 1;
    static final int DELETE_ID = 2;

}

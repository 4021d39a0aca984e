/*
 * Shows the directories found at a content URI passed in the fragment arguments, as a
 * single-choice list. A CursorLoader queries that URI for rows with delete_flag=0, ordered by
 * level, and the rows are handed to DirCursorAdapter. For each row, the adapter runs its own query
 * on the info table to get the item count and total size. While the fragment is resumed, a content
 * observer on the tag table restarts the loader. Tapping a row records its position and broadcasts
 * a tab change; the position is saved with the instance state and checked again after each load.
 */
package com.galnovia.yunzhai.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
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

public class InfoCategoryDirFragment extends ListFragment {

	/**
	 * UPDATE_ID is both the loader id and a context menu item id, so a change here moves both.
	 */
	static final int UPDATE_ID = Menu.FIRST;
	static final int DELETE_ID = Menu.FIRST + 1;

	private static final String STATE_CHECKED_POSITION = "checkedPosition";

	/**
	 * -1 means no row is checked; onLoadFinished only restores the check for values of 0 or more.
	 */
	private int mCheckedPosition = -1;
	
	private Uri mUri;
	private CursorAdapter mAdapter;
	
	public interface DirQuery {
		int _TOKEN = 1;
		
		/**
		 * The DIR_* constants below are cursor column indexes into this array, so reordering the
		 * array means renumbering them.
		 */
		final static String[] PROJECTION = {
				BaseColumns._ID,
				
				"did",
				"name",
				"level",
				"pid",
				
				"dir_count",
				"info_count",
				"total_size"
		};
		
		int DIR_ID = 0;
		
		int DIR_DID = 1;
		
		int DIR_NAME = 2;
		
		int DIR_LEVEL = 3;
		
		int DIR_PID = 4;
		
		int DIR_DIR_COUNT = 5;
		
		int DIR_INFO_COUNT = 6;
		
		int DIR_TOTAL_SIZE = 7;
	}
	
	public static InfoCategoryDirFragment newInstance(Uri category) {
		InfoCategoryDirFragment f = new InfoCategoryDirFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", category);
        f.setArguments(args);
        return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_category_dir, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		registerForContextMenu(getListView());
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// This must run before mCheckedPosition is restored, because reloadFromArguments resets
		// the position to -1 and would wipe the restored value.
		reloadFromArguments(getArguments(), false);
		
		if (savedInstanceState != null) {
			mCheckedPosition = savedInstanceState.getInt(
					STATE_CHECKED_POSITION, -1);
		}
	}
	
	/**
	 * With reset false, initLoader reuses a running loader with the same id and its data. With
	 * reset true, restartLoader drops the old query, which is needed when the arguments carry a
	 * new URI. Without a URI it returns early, keeping the previous adapter and loader.
	 */
	public void reloadFromArguments(Bundle arguments, boolean reset) {
		mCheckedPosition = -1;
		mUri = arguments.getParcelable("uri");
		if (mUri == null) {
			L.w(this, "mUri is null");
			return;
		}
		
		L.d(this, "reloadFromArguments: " + mUri.toString());
		
		// A fresh adapter with no cursor is installed, so the list stays empty until
		// onLoadFinished swaps in data.
		mAdapter = new DirCursorAdapter(getActivity(), null);
		setListAdapter(mAdapter);
		
		if(!reset) {
			getLoaderManager().initLoader(UPDATE_ID, null, mLoaderCallback);
		}
		else {
			getLoaderManager().restartLoader(UPDATE_ID, null, mLoaderCallback);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putInt(STATE_CHECKED_POSITION, mCheckedPosition);
	}
	
	@Override
	public void onResume() {
		L.d(this, "onResume");
		
		super.onResume();
		// Passing true also reports changes to URIs beneath the tag table's URI.
		getActivity().getContentResolver().registerContentObserver(
				GalnoviaContract.TagTable.CONTENT_URI, true, mChangesObserver);
		
		// Restarting on every resume re-queries, so changes made while paused show up. Before a
		// URI is set there is nothing to query.
		if (mUri != null) {
			getLoaderManager().restartLoader(UPDATE_ID, null, mLoaderCallback);
		}
	}
	
	@Override
	public void onPause() {
		L.d(this, "onPause");
		
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mChangesObserver);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.main_dir);
		MenuItem menuItem = menu.add(Menu.NONE, UPDATE_ID, Menu.NONE, "重命名");
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		menuItem = menu.add(Menu.NONE, DELETE_ID, Menu.NONE, "删除");
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mCheckedPosition = position;
		// Only the tapped position is kept. The broadcast only asks for tab index 1, the notes tab.
		Intent intent = new Intent("com.galnovia.yunzhai.action.CHANGE_TAB");
		intent.putExtra("index", 1);
		getActivity().sendBroadcast(intent);
	}
	
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			L.d(this, "onCreateLoader");
			
			CursorLoader cl = null;
			// Any other id yields a null loader.
			if(id == UPDATE_ID) {
				String where = "delete_flag=0";
				String sortOrder = "level ASC";
				
				cl = new CursorLoader(getActivity(),
						mUri, DirQuery.PROJECTION, where,
						null, sortOrder);
				// When content changes arrive in bursts, new results are delivered at most once
				// every 2000 ms.
				cl.setUpdateThrottle(2000);
			}
			return cl;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (data == null) {
				L.w(this, "onLoadFinished failed for Cursor is null");
				return;
			}
			
			mAdapter.swapCursor(data);
			if (getView() != null && isResumed()) {
			}
			
			// The check is applied after the swap, so the row at that position exists when it is
			// checked.
			if(mCheckedPosition >= 0 && getView() != null) {
				getListView().setItemChecked(mCheckedPosition, true);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			L.d(this, "onLoaderReset");
			
			// Detaching the cursor stops the adapter from using a cursor the loader is about to
			// release.
			mAdapter.swapCursor(null);
		}
	};
	
	class DirCursorAdapter extends CursorAdapter {
		public DirCursorAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(R.layout.fragment_category_dir_item, parent, false);
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String dir_name = cursor.getString(DirQuery.DIR_NAME);
			int dir_dir_count = cursor.getInt(DirQuery.DIR_DIR_COUNT);
			int dir_info_count = 0;
			float dir_total_size = 0;
			
			// This second query runs in bindView on the calling thread, and runs again each time a
			// row view is bound or recycled.
			String where = "did=" + cursor.getString(DirQuery.DIR_DID);
			ContentResolver resolver = getActivity().getContentResolver();
			Cursor c = resolver.query(GalnoviaContract.InfoTable.CONTENT_URI,
					new String[] { "count(cid)", "sum(total_size)" },
					where, null, null);
			if(c != null) {
				// An empty result leaves the count and size at 0.
				if(c.getCount() == 0) {
					c.close();
				}
				else {
					try {
						if(c.moveToFirst()) {
							dir_info_count = c.getInt(0);
							// Megabytes to one decimal place: 1,572,864 bytes reads "1.5 M".
							dir_total_size = Math.round(c.getInt(1)/1024f/1024*10)/10f;
						}
					}
					finally {
						L.w(this, "query failed");
						c.close();
					}
				}
			}
			
			TextView dirName = (TextView) view.findViewById(R.id.cate_dir_name);
			dirName.setText(dir_name);
			TextView dirDirCount = (TextView) view.findViewById(R.id.cate_dir_dir_count);
			dirDirCount.setText(dir_dir_count + " 个目录");
			TextView dirInfoCount = (TextView) view.findViewById(R.id.cate_dir_info_count);
			dirInfoCount.setText(dir_info_count + " 条信息");
			TextView dirTotalSize = (TextView) view.findViewById(R.id.cate_dir_total_size);
			dirTotalSize.setText(dir_total_size + " M");
		}
		
	}
	
	private ContentObserver mChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        	// Notifications can be delivered to the handler while the fragment has no activity;
        	// without one, getLoaderManager cannot be used.
        	if(getActivity() == null) {
        		return;
        	}
        	
        	if (mUri == null) {
        		return;
        	}
        	
            // The Handler was created without a Looper argument, so onChange runs on the thread
            // that constructed the fragment.
            getLoaderManager().restartLoader(UPDATE_ID, null, mLoaderCallback);
        }
    };
}

/*
 * Shows the rows of the info table that are not soft-deleted as a list with pinned section
 * headers, loaded through a CursorLoader on LOADER_ONELOADER. changeViewGroup sets both the SQL
 * sort order and mViewGroup, and the adapter's notifyDataSetChanged uses mViewGroup to group
 * consecutive rows into sections by month, directory name or term type. The sort order puts the
 * grouping key first, so rows that share a key sit next to each other. While the fragment is
 * resumed, a content observer restarts the loader on table changes. onLoadFinished swaps the new
 * cursor into the adapter, which rebuilds the sections. A long press soft-deletes a row, and a tap
 * opens its detail screen.
 */
package com.galnovia.yunzhai.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.activity.InfoDetailActivity;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.Lists;
import com.galnovia.yunzhai.widget.PinnedHeaderListView;
import com.galnovia.yunzhai.widget.SessionsSectionIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InfoListAsSnippetFragment extends ListFragment {

	/**
	 * Taken from the hosting activity's intent data, or InfoTable.CONTENT_URI when that is absent;
	 * resume and observer restarts only run once it is set.
	 */
	private Uri mUri;
	/**
	 * Read in setupListView; configurePinnedHeader blends from this color toward white as the
	 * pinned header fades.
	 */
	private int mPinnedHeaderBackgroundColor;

	private CursorAdapter mAdapter;
	/**
	 * Overwritten from the "set_10" preference on every bindView, so the stored value only
	 * reflects the last row bound.
	 */
	private boolean isViewAsSnippet = true; // 摘要模式查看

	private View mContentView;

	/**
	 * Grouping key for sections: 0 groups by date, 1 by directory, 2 by term type, and any other
	 * value behaves like 0.
	 */
	private int mViewGroup = 0;
	/**
	 * Fallback sort order for loader restarts whose args carry no "order".
	 */
	private String mOrder = "create_date DESC";
	/**
	 * With the month day suppressed, the formatted key holds only month and year, so all rows from
	 * one month share a section.
	 */
	private static final int DAY_FLAGS = DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY;

	/**
	 * The arguments bundle stays empty; reloadFromArguments reads its URI from the activity
	 * intent, not from these arguments.
	 */
	public static InfoListAsSnippetFragment newInstance() {
		final InfoListAsSnippetFragment f = new InfoListAsSnippetFragment();
		final Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(final Activity activity) {
		L.d(this, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		L.d(this, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		L.d(this, "onCreateView");
		mContentView = inflater.inflate(R.layout.fragment_info_snippet, null);
		TextView tv = (TextView) mContentView.findViewById(android.R.id.empty);
		// Tapping the empty-list text broadcasts the CHANGE_TAB action with index 0 instead of
		// loading anything here.
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"com.galnovia.yunzhai.action.CHANGE_TAB");
				intent.putExtra("index", 0);
				getActivity().sendBroadcast(intent);
			}
		});
		return mContentView;
	}

	/**
	 * Example: which = 1 sorts by "did DESC,create_date DESC", so rows of one directory are
	 * adjacent and newest first, which lets notifyDataSetChanged form one section per directory.
	 * The fragment must be attached, because getLoaderManager is used.
	 */
	public void changeViewGroup(int which) {
		mViewGroup = which;
		L.d(this, "changeViewGroup:" + mViewGroup);
		String order;
		switch (which) {
		case 0:
			order = "create_date DESC";
			break;
		case 1:
			order = "did DESC,create_date DESC";
			break;
		case 2:
			order = "create_term_type ASC,create_date DESC";
			break;

		default:
			order = "create_date DESC";
			break;
		}
		mOrder = order;
		Bundle b = new Bundle();
		b.putString("order", order);
		// The new order travels in the loader args. Restarts with null args (resume, content
		// change) fall back to mOrder, the order chosen last, in onCreateLoader.
		getLoaderManager().restartLoader(LOADER_ONELOADER, b,
				mLoaderCallback);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		L.d(this, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Enables the long-press menu that carries the delete item.
		registerForContextMenu(getListView());
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		// reset is false here, so initLoader reuses a loader that survived a configuration change
		// instead of querying again.
		reloadFromArguments(getArguments(), false);

		// Runs after reloadFromArguments because that call resets mCheckedPosition to -1; in the
		// other order the restored value would be lost.
		if (savedInstanceState != null) {
			mCheckedPosition = savedInstanceState.getInt(STATE_CHECKED_POSITION,
				-1);
		}
	}

	/**
	 * Each call builds a fresh adapter with an empty directory-name cache; reset = true forces a
	 * new query through restartLoader.
	 */
	public void reloadFromArguments(Bundle arguments, boolean reset) {
		mCheckedPosition = -1;

		final Intent intent = getActivity().getIntent();

		mUri = intent.getData();
		if (mUri == null) {
			mUri = GalnoviaContract.InfoTable.CONTENT_URI;
		}

		L.d(this, "reloadFromArguments: " + mUri.toString());

		// The adapter starts without a cursor and gets one in onLoadFinished.
		mAdapter = new ViewAsSnippetAdapter(getActivity(), null);
		setListAdapter(mAdapter);

		// Must follow the mAdapter assignment, because setupListView casts mAdapter to the scroll
		// listener.
		setupListView(getActivity().getIntent());

		if (!reset)
			getLoaderManager().initLoader(LOADER_ONELOADER, null,
					mLoaderCallback);
		else
			getLoaderManager().restartLoader(LOADER_ONELOADER, null,
					mLoaderCallback);
	}

	private void setupListView(Intent intent) {
		// The layout's list must be a PinnedHeaderListView, or this cast throws
		// ClassCastException.
		final PinnedHeaderListView list = (PinnedHeaderListView) getListView();

		mPinnedHeaderBackgroundColor = getResources().getColor(
				R.color.header_background);

		// Create a separate header view for the pinned header that is
		// a copy of the one in the list we
		// styled in the header view layout xml.
		getResources().getColor(R.color.header_background);
		View pinnedHeader = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_info_snippet_item_header, list, false);
		// The pinned header is its own view, drawn over the list and filled through
		// configurePinnedHeader.
		list.setPinnedHeaderView(pinnedHeader);
		list.setDividerHeight(0);
		// Each scroll passes the first visible position to configureHeaderView, which drives
		// getPinnedHeaderState and configurePinnedHeader.
		list.setOnScrollListener((ViewAsSnippetAdapter) mAdapter);
	}

	@Override
	public void onResume() {
		L.d(this, "onResume");
		super.onResume();
		// notifyForDescendants is true, so a change to any URI under the info table URI also
		// triggers a reload.
		getActivity().getContentResolver().registerContentObserver(
				GalnoviaContract.InfoTable.CONTENT_URI, true,
				mChangesObserver);
		// The observer was unregistered while paused, so this restart picks up changes made in the
		// meantime.
		if (mUri != null)
			getLoaderManager().restartLoader(LOADER_ONELOADER, null,
					mLoaderCallback);
	}

	@Override
	public void onPause() {
		L.d(this, "onPause");
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(
				mChangesObserver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.main_info);
		// The item id DELETE_ID is how onContextItemSelected recognizes this entry.
		MenuItem menuItem = menu.add(0, DELETE_ID, 0, "删除信息");
		MenuItemCompat.setShowAsAction(menuItem,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Soft delete: sets delete_flag = 2 and dirty_flag = 1 for the row's cid. The loader
		// selects only delete_flag = 0, so when the observer restarts the loader the row drops out
		// of the list.
		if (item.getItemId() == DELETE_ID) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// For a CursorAdapter, getItem returns the shared cursor already moved to that
			// position, or null.
			Cursor cursor = (Cursor) mAdapter.getItem(info.position);
			if (cursor == null) {
				// For some reason the requested item isn't available, do
				// nothing
				L.w(getActivity(), "cursor is None");
				return false;
			}
			long cid = cursor.getLong(cursor
					.getColumnIndex("cid"));
			try {
				ContentValues cv = new ContentValues();
				cv.put("delete_flag", 2);
				cv.put("dirty_flag", 1);
				// True is returned even when no row matched; only an exception returns false.
				int c = getActivity().getContentResolver().update(
						GalnoviaContract.InfoTable.CONTENT_URI, cv,
						"cid=" + cid,
						null);
				L.d(this,
						c >= 1 ? ("Update Info db success: " + c + " " + cid)
								: ("Update Info db failed: " + c + " " + cid));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				L.d(this, "Finish delete");
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Bundle key for the checked row across recreation.
	 */
	private static final String STATE_CHECKED_POSITION = "checkedPosition";
	/**
	 * Selected list position; -1 means none. It is saved in onSaveInstanceState and reapplied
	 * after each load.
	 */
	private int mCheckedPosition = -1;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_CHECKED_POSITION, mCheckedPosition);
	}

	/**
	 * The Handler binds to the thread that constructs the fragment, normally the main thread, so
	 * onChange runs there. The getActivity check skips changes that arrive after the fragment is
	 * detached.
	 */
	private ContentObserver mChangesObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(final boolean selfChange) {
			if (getActivity() != null && mUri != null)
				getLoaderManager().restartLoader(LOADER_ONELOADER, null,
						mLoaderCallback);
		}
	};

	static final int DELETE_ID = Menu.FIRST;

	/**
	 * Every init and restart in this fragment uses this single loader id.
	 */
	private static final int LOADER_ONELOADER = 1;

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			if (id == LOADER_ONELOADER) {
				String order;
				if (args != null && args.getString("order") != null)
					order = args.getString("order");
				else
					order = mOrder;
				// The selection hides soft-deleted rows, whatever delete_flag value they carry.
				loader = new CursorLoader(getActivity(), mUri,
						InfoQuery.PROJECTION,
						"delete_flag=0",
						null, order);
			}
			return loader;
		}

		@Override
		public void onLoadFinished(
				final Loader<Cursor> loader, Cursor data) {
			if (data != null) {
				// The title shows how many rows the query returned.
				getActivity().setTitle("所有信息(" + data.getCount() + ")");
			}
			// CursorAdapter.swapCursor calls notifyDataSetChanged for a non-null cursor, and the
			// adapter's override rebuilds the sections there.
			mAdapter.swapCursor(data);

			if (getView() != null)
				isResumed();

			// Reapplies the saved selection once rows exist to check.
			if (mCheckedPosition >= 0 && getView() != null) {
				getListView().setItemChecked(mCheckedPosition, true);
			}
		}

		@Override
		public void onLoaderReset(final Loader<Cursor> loader) {
			// A null cursor leads to notifyDataSetInvalidated, which clears the section indexer.
			mAdapter.swapCursor(null);
		}

	};

	@Override
	public void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// The position is recorded before the cursor check, so the selection is kept even if the
		// row cannot be read.
		mCheckedPosition = position;
		final Cursor cursor = (Cursor) mAdapter.getItem(position);
		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			L.w(getActivity(), "cursor is None");
			return;
		}

		// The detail screen receives the row's cid, fid and title as extras.
		final Intent intent = new Intent(getActivity(), InfoDetailActivity.class);
		intent.putExtra("cid", cursor.getLong(cursor
				.getColumnIndex("cid")));
		intent.putExtra("fid", cursor.getString(cursor
				.getColumnIndex("fid")));
		intent.putExtra("title", cursor.getString(cursor
				.getColumnIndex("title")));

		startActivity(intent);
	}

	/**
	 * Binds info rows to item views and derives sections from runs of consecutive rows that share
	 * a key. It also serves as the list's SectionIndexer, PinnedHeaderAdapter and scroll listener.
	 */
	private class ViewAsSnippetAdapter extends CursorAdapter implements
			SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter,
			AbsListView.OnScrollListener {

		private final Context mContext;

		private boolean mDisplaySectionHeaders = true;

		/**
		 * Null while there is no cursor; rebuilt from the cursor on every notifyDataSetChanged.
		 */
		private SectionIndexer mIndexer;

		public ViewAsSnippetAdapter(final Context context, final Cursor cursor) {

			// Flags 0 set neither auto-requery nor an adapter content observer; the fragment's
			// observer and the loader deliver new cursors instead.
			super(context, cursor, 0);

			mContext = context;

		}

		/**
		 * The InfoItemViews holder is stored as the view tag; getView treats a tag-less view as
		 * not reusable.
		 */
		protected void findAndCacheViews(final View view) {

			final InfoItemViews views = new InfoItemViews();

			views.headerView = view.findViewById(R.id.header);
			views.headerTextView = (TextView) view.findViewById(R.id.header_text);
			views.headerCountView = (TextView) view.findViewById(R.id.header_count_text);
			views.headerTextView.getPaint().setFakeBoldText(true);
			views.dividerView = view.findViewById(R.id.info_divider);
			views.titleView = (TextView) view.findViewById(R.id.info_item_title);
			views.abstractView = (TextView) view.findViewById(R.id.info_item_abstract);
			views.thumbnailView = (ImageView) view.findViewById(R.id.info_item_thumbnail);
			views.dateView = (TextView) view.findViewById(R.id.info_item_date);
			views.fromView =  (TextView) view.findViewById(R.id.info_item_from);
			views.fromUserView =  (TextView) view.findViewById(R.id.info_item_from_user);

			views.titleView.getPaint().setFakeBoldText(true);

			view.setTag(views);

		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			// getView is overridden so that section header and divider binding run after bindView
			// for every row.
			if (!getCursor().moveToPosition(position)) {

				throw new IllegalStateException("couldn't move cursor to position " + position);

			}

			View v;

			if (convertView == null || convertView.getTag() == null) {

				v = newView(mContext, getCursor(), parent);

			} else {

				v = convertView;

			}

			// bindView reads the cursor that the moveToPosition call above has already placed on
			// this row.
			bindView(v, mContext, getCursor());

			// This step relies on the tag that findAndCacheViews sets.
			bindSectionHeader(v, position, mDisplaySectionHeaders);

			return v;

		}

		@Override
		public View newView(final Context context, final Cursor cursor,
				final ViewGroup parent) {

			final View v = getActivity().getLayoutInflater().inflate(
					R.layout.fragment_info_snippet_item, parent, false);

			findAndCacheViews(v);

			return v;

		}

		@Override
		public void bindView(final View view, final Context context,
				final Cursor cursor) {

			final InfoItemViews views = (InfoItemViews) view.getTag();

			final String info_title = cursor.getString(InfoQuery.INFO_TITLE);
			final String info_abstract = cursor.getString(InfoQuery.INFO_ABSTRACT);
			final String thumbnailId = cursor.getString(InfoQuery.INFO_THUMBNAIL);
			final int termtype = cursor.getInt(InfoQuery.CREATE_TERM_TYPE);
			final long millis = cursor.getLong(InfoQuery.CREATE_DATE);
			final String srcUname = cursor.getString(InfoQuery.SRC_UNAME);

			// create_date holds seconds; for example 1,000,000 becomes 1,000,000,000 ms before
			// formatting.
			final String date = DateUtils.formatDateTime(mContext, millis * 1000L,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);

			final String from = ApiContract.term_type_string(termtype);

			views.titleView.setText(info_title);
			views.abstractView.setText(info_abstract);
			views.dateView.setText(date);
			views.fromView.setText(from);
			// A null or empty source name shows a fixed label instead.
			views.fromUserView.setText(srcUname==null||srcUname.equals("")?"原创":srcUname);

			// Reading the preference on each bind means a changed setting applies to rows as they
			// are rebound, with no new query.
			final SharedPreferences shp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			isViewAsSnippet = shp.getBoolean("set_10", true);

			// Compact mode: the title may use two lines, the abstract and thumbnail are hidden,
			// and the date aligns right.
			if (!isViewAsSnippet) {
				views.titleView.setSingleLine(false);
				views.titleView.setMaxLines(2);
				views.abstractView.setVisibility(View.GONE);
				views.thumbnailView.setVisibility(View.GONE);
				views.dateView
						.setGravity(android.view.Gravity.RIGHT);
			} else {
				views.titleView.setSingleLine(true);
				views.abstractView.setVisibility(View.VISIBLE);
				views.dateView
						.setGravity(android.view.Gravity.LEFT);
				// Any other case hides the thumbnail, so a recycled view never keeps a previous
				// row's image.
				if (thumbnailId != null
						&& !thumbnailId
								.equals("00000000000000000000000000000000")) {
					// Clearing first makes ImageView reload even when the new URI equals the one
					// it already shows.
					views.thumbnailView.setImageURI(null);
					views.thumbnailView.setImageURI(GalnoviaContract.FileTable
							.buildFileUri(thumbnailId));
					views.thumbnailView.setVisibility(View.VISIBLE);
				} else {
					views.thumbnailView.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * A row shows the header only when it is the first position of its section. Example with
		 * sections starting at 0 and 3: rows 0 and 3 show headers, and row 2 hides its divider
		 * because the next section starts at 3.
		 */
		private void bindSectionHeader(final View view, final int position,
				final boolean displaySectionHeaders) {

			final InfoItemViews views = (InfoItemViews) view.getTag();

			if (!displaySectionHeaders) {
				views.headerView.setVisibility(View.GONE);
				views.dividerView.setVisibility(position==0?View.GONE:View.VISIBLE);
			} else {
				final int section = getSectionForPosition(position);

				if (getPositionForSection(section) == position) {
					String title = (String) mIndexer.getSections()[section];
					views.headerTextView.setText(title);
					// The count text comes from the indexer's getPositionItemForSection for this
					// section.
					String count = String.valueOf(((SessionsSectionIndexer)mIndexer).getPositionItemForSection(section));
					views.headerCountView.setText(count);
					views.headerView.setVisibility(View.VISIBLE);
					views.dividerView.setVisibility(View.GONE);
				} else {
					views.headerView.setVisibility(View.GONE);
					views.dividerView.setVisibility(View.VISIBLE);
				}
				// This check runs last, so it decides the divider's visibility over the settings
				// made above.
				if (getPositionForSection(section+1)-1==position)
					views.dividerView.setVisibility(View.GONE);
				else
					views.dividerView.setVisibility(View.VISIBLE);

			}

		}

		/**
		 * Directory id to name, filled on the first lookup and kept for the life of this adapter.
		 */
		Map<Integer, String> dirMap = null;

		/**
		 * Returns a fixed default label when the query returns null, reading the rows throws, or
		 * the id has no entry.
		 */
		private String getDirString(int did) {
			if (dirMap == null) {
				Cursor c = getActivity().getContentResolver().query(
						GalnoviaContract.DirTable.CONTENT_URI,
						new String[] { "did",
								"name" }, "delete_flag=0",
						null, null);

				if (c == null) {
					L.w(this, "openFile Cursor is null");
					return "默认目录";
				}

				dirMap = new HashMap<Integer, String>();

				try {
					while (c.moveToNext()) {
						int d = c.getInt(c
								.getColumnIndex("did"));
						String name = c.getString(c
								.getColumnIndex("name"));
						dirMap.put(d, name);
					}
				} catch (Exception e) {
					return "默认目录";
				} finally {
					c.close();
				}
			}
			return dirMap.containsKey(did) ? dirMap.get(did) : "默认目录";
		}

		/**
		 * Recomputes sections as run lengths over the whole cursor before the list redraws.
		 * Example: keys A, A, B, A give sections [A, B, A] with counts [2, 1, 1], so a key forms
		 * one section only when the sort order keeps its rows together.
		 */
		@Override
		public void notifyDataSetChanged() {

			final Cursor cursor = getCursor();

			// Compute the sections.

			final ArrayList<String> tmpWeekdays = Lists.newArrayList();

			final ArrayList<Integer> tmpCounts = Lists.newArrayList();

			String currentWeekday = null;

			int count = 0;

			String weekday;

			long millis;

			int did;

			int termtype;

			if (cursor != null && !cursor.isClosed()) {

				// Rewinds so that moveToNext starts at the first row; getView later moves the
				// cursor to each position itself.
				cursor.moveToPosition(-1);

				while (cursor.moveToNext()) {

					millis = cursor.getLong(InfoQuery.CREATE_DATE);

					switch (mViewGroup) {
					case 0:
						weekday = DateUtils.formatDateTime(mContext,
								millis * 1000, DAY_FLAGS);
						break;
					case 1:
						did = cursor.getInt(InfoQuery.INFO_DID);
						weekday = getDirString(did);
						break;
					case 2:
						termtype = cursor.getInt(InfoQuery.CREATE_TERM_TYPE);
						weekday = ApiContract.term_type_string(termtype);
						break;

					default:
						weekday = DateUtils.formatDateTime(mContext,
								millis * 1000, DAY_FLAGS);
						break;
					}

					// On the first row currentWeekday is null and count is 0, so a run starts and
					// nothing is added yet.
					if (!weekday.equals(currentWeekday)) {

						if (count > 0) {

							tmpWeekdays.add(currentWeekday);

							tmpCounts.add(count);

						}

						count = 1;

						currentWeekday = weekday;

					} else {

						++count;

					}

				}

				// Adds the last run, which the loop never closes.
				if (count > 0) {

					tmpWeekdays.add(currentWeekday);

					tmpCounts.add(count);

				}

				final String[] weekdays = new String[tmpWeekdays.size()];

				final int[] counts = new int[tmpWeekdays.size()];

				for (int i = 0; i < tmpWeekdays.size(); i++) {

					weekdays[i] = tmpWeekdays.get(i);

					counts[i] = tmpCounts.get(i);

				}

				updateIndexer(weekdays, counts);

			} else {

				// With no usable cursor the indexer is cleared, and the SectionIndexer methods
				// fall back to -1 and a single blank section.
				updateIndexer(null, null);

			}

			// The super call comes after the indexer update, so views rebound on redraw see the
			// new sections.
			super.notifyDataSetChanged();

		}

		@Override
		public void notifyDataSetInvalidated() {

			updateIndexer(null, null);

			super.notifyDataSetInvalidated();

		}

		private void updateIndexer(final String[] sections, final int[] counts) {
			if (sections == null || counts == null) {
				mIndexer = null;
			} else {
				mIndexer = new SessionsSectionIndexer(sections, counts);
			}
		}

		/**
		 * Return the view state (0 = none, 1 = visible, 2 = end-of-section)
		 * given the item position. This allows the {@link PinnedHeaderListView}
		 * to invoke the {@link #configurePinnedHeader(View, int, int)} method
		 * at the appropriate times.
		 */
		@Override
		public int getPinnedHeaderState(int position) {
			if (mIndexer == null || getCursor() == null
					|| getCursor().getCount() == 0 || position < 0) {
				// No sections available in the SectionIndexer
				return 0;
			}

			int section = getSectionForPosition(position);

			// The last item of a section pushes the pinned header up
			int nextSectionPosition = getPositionForSection(section + 1);
			// Example: with sections starting at 0 and 3, position 2 returns 2 so the pinned
			// header is pushed up, while position 1 returns 1.
			if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
				return 2;
			}

			// All other items are for display only
			return 1;
		}

		/**
		 * The cache is created on the first call and kept in the header's tag. At alpha 255 the
		 * original background and text colors are restored. Otherwise each background channel
		 * moves toward 255: with red 200 and alpha 128, 200 + 55 * 127 / 255 = 227, and the text
		 * takes the same alpha.
		 */
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
			if (cache == null) {
				cache = new PinnedHeaderCache();
				cache.hTextView = (TextView) header
						.findViewById(R.id.header_text);
				cache.hCountView = (TextView) header.findViewById(R.id.header_count_text);
				cache.textColor = cache.hTextView.getTextColors();
				cache.background = header.getBackground();
				cache.hTextView.getPaint().setFakeBoldText(true);
				header.setTag(cache);
			}

			int section = getSectionForPosition(position);

			// With no indexer the section is -1 and the header keeps its previous content.
			if (section != -1) {
				String title = (String) mIndexer.getSections()[section];
				cache.hTextView.setText(title);
				String count = String.valueOf(((SessionsSectionIndexer)mIndexer).getPositionItemForSection(section));
				cache.hCountView.setText(count);
				if (alpha == 0xff) {
					header.setBackgroundDrawable(cache.background);
					cache.hTextView.setTextColor(cache.textColor);
				} else {
					int diffAlpha = 255 - alpha;
					int oriRed = Color.red(mPinnedHeaderBackgroundColor);
					int diffRed = 255 - oriRed;
					int oriGreen = Color.green(mPinnedHeaderBackgroundColor);
					int diffGreen = 255 - oriGreen;
					int oriBlue = Color.blue(mPinnedHeaderBackgroundColor);
					int diffBlue = 255 - oriBlue;
					header.setBackgroundColor(Color.rgb(
							oriRed + diffRed * diffAlpha / 255,
							oriGreen + diffGreen * diffAlpha / 255,
							oriBlue + diffBlue * diffAlpha / 255));
					int textColor = cache.textColor.getDefaultColor();
					cache.hTextView.setTextColor(Color.argb(alpha,
							Color.red(textColor), Color.green(textColor),
							Color.blue(textColor)));
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Views other than PinnedHeaderListView are ignored.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);
			}
		}

		@Override
		public Object[] getSections() {

			// Callers get a one-entry array even before any sections exist.
			return mIndexer == null ? new String[] { " " } : mIndexer.getSections();

		}

		@Override
		public int getPositionForSection(final int section) {

			return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);

		}

		@Override
		public int getSectionForPosition(final int position) {

			return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);

		}

	};

	/**
	 * Kept as the pinned header's tag; holds the original text colors and background so they can
	 * be restored after blending has changed them.
	 */
	static final class PinnedHeaderCache {
		public TextView hTextView;
		public TextView hCountView;
		public ColorStateList textColor;
		public Drawable background;
	}

	/**
	 * Per-row view holder stored as the row's tag, so each bind skips findViewById.
	 */
	public static final class InfoItemViews {

		TextView titleView;
		TextView abstractView;
		TextView dateView;
		TextView fromView;
		TextView fromUserView;
		TextView headerTextView;
		TextView headerCountView;
		ImageView thumbnailView;
		View headerView;
		View dividerView;

	}

	/**
	 * Each index constant must equal its column's position in PROJECTION; for example CREATE_DATE
	 * = 8 is "create_date", so inserting a column shifts every later index.
	 */
	public interface InfoQuery {

		int _TOKEN = 1;

		String[] PROJECTION = { "_id", "cid",
				"title", "author",
				"abstract",
				"thumbnail", "did",
				"fid", "create_date",
				"create_term_class",
				"create_term_type",
				"src_uname" };

		int INFO_ID = 0;
		int INFO_CID = 1;
		int INFO_TITLE = 2;
		int INFO_AUTHOR = 3;
		int INFO_ABSTRACT = 4;
		int INFO_THUMBNAIL = 5;
		int INFO_DID = 6;
		int INFO_FID = 7;
		int CREATE_DATE = 8;
		int CREATE_TERM_CLASS = 9;
		int CREATE_TERM_TYPE = 10;
		int SRC_UNAME = 11;

	}

}

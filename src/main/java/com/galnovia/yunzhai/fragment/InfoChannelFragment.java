/*
 * Shows one channel's items as a list with pinned section headers, one section per run of items
 * that share a CTime value. The channel arrives in the fragment arguments, and a loader fetches
 * its first page of items off the main thread. The raw JSON is written to a per-channel file so
 * that the file can be read back when the network call fails. Loaded items go into the adapter,
 * whose change notifications rebuild the section index. The pinned-header list view then queries
 * that index while scrolling to choose and fade the floating header. Tapping an item opens a
 * viewer activity; tapping the empty view broadcasts a tab change.
 */
package com.galnovia.yunzhai.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.activity.InfoViewActivity;
import com.galnovia.yunzhai.json.NetworkJsonExecutor;
import com.galnovia.yunzhai.json.YunzhaiChannel;
import com.galnovia.yunzhai.json.YunzhaiChannelItem;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.util.DownloadImageTask;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.Lists;
import com.galnovia.yunzhai.util.NetworkUtils;
import com.galnovia.yunzhai.widget.PinnedHeaderListView;
import com.galnovia.yunzhai.widget.SessionsSectionIndexer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class InfoChannelFragment extends ListFragment {
	/**
	 * Bundle key under which the single checked list position is read back after recreation.
	 */
	private static final String STATE_CHECKED_POSITION = "checkedPosition";
	/**
	 * Context menu item ids, offset from Menu.FIRST so they start at the first user-assignable id.
	 */
	static final int UPDATE_ID = Menu.FIRST;
	static final int DELETE_ID = Menu.FIRST + 1;
	/**
	 * -1 means no row is checked; reloadFromArguments resets it to this value.
	 */
	private int mCheckedPosition = -1;
	private ChannelItemListAdapter mAdapter;
	private View mContentView;

	/**
	 * Static because the static nested adapter has no outer instance to read it from;
	 * setupListView writes it and configurePinnedHeader reads it to tint partially faded headers.
	 */
	private static int mPinnedHeaderBackgroundColor;

	/**
	 * Read from the "channel" argument in onActivityCreated and passed to each new loader, so it
	 * must be set before any loader is created.
	 */
	public YunzhaiChannel.Channel mChannel = null;

	public InfoChannelFragment() {
	}
	
	/**
	 * Stores the bundle with setArguments so the channel survives fragment recreation; callers
	 * must put a serializable Channel under "channel".
	 */
	public static InfoChannelFragment newInstance(Bundle args) {
		InfoChannelFragment f = new InfoChannelFragment(); 
		f.setArguments(args);
		
		L.d(InfoChannelFragment.class, "newInstance: " + f);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		L.d(this, "onCreateView");

		// The empty view is looked up by the platform id android.R.id.empty, which ListFragment
		// shows in place of the list while the adapter has no items.
		mContentView = inflater.inflate(R.layout.fragment_info_channel, null);
		TextView tv = (TextView) mContentView.findViewById(android.R.id.empty);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Broadcasts a tab-change request with index 1 from the empty state; what the
				// index selects is decided by whoever receives the broadcast.
				Intent intent = new Intent("com.galnovia.yunzhai.action.CHANGE_TAB");
                intent.putExtra("index", 1);
                getActivity().sendBroadcast(intent);
			}
		});

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                final int lastInScreen = firstVisibleItem + visibleItemCount;

                if(lastInScreen == totalItemCount){
                    if(!(loadingMore)){  
                         Thread thread = new Thread(null, loadMoreListItems);  
                         thread.start();  
                    }  
                }
            }
    	});

		// The channel must be present: its ChnID is dereferenced on the next line and again by the
		// loader.
		mChannel = (YunzhaiChannel.Channel)getArguments().getSerializable("channel");
		L.d(this, "onActivityCreated: " + mChannel.ChnID);

		// Builds a fresh adapter and starts the loader with initLoader, so an existing loader with
		// id 0 and its cached result are reused.
		reloadFromArguments(getArguments(), false);

		// Restored after reloadFromArguments because that call resets mCheckedPosition to -1 and
		// would otherwise overwrite the saved value.
		if (savedInstanceState != null) {
			mCheckedPosition = savedInstanceState.getInt(STATE_CHECKED_POSITION, -1);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.main_dir);
		// Adds the two context entries (rename and delete) using the ids declared above.
		MenuItem itemup = menu.add(0, UPDATE_ID, 0, "重命名");
		MenuItemCompat.setShowAsAction(itemup, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItem itemdel = menu.add(0, DELETE_ID, 0, "删除");
		MenuItemCompat.setShowAsAction(itemdel, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return super.onContextItemSelected(item);
	}

	/**
	 * With reset false, initLoader keeps any running or finished loader for id 0; with reset true,
	 * restartLoader discards it and fetches again. In both cases the adapter is replaced and
	 * starts empty.
	 */
	public void reloadFromArguments(Bundle arguments, boolean reset) {
		mCheckedPosition = -1;
		L.d(this, "reloadFromArguments");
		mAdapter = new ChannelItemListAdapter(getActivity(), R.id.info_item_title);
		L.d(this, "mAdapter:" + mAdapter.getCount());
		setListAdapter(mAdapter);

		// Must run after mAdapter is assigned, since setupListView registers the adapter as the
		// list's scroll listener.
		setupListView(getActivity().getIntent());

		if (!reset) {
			getLoaderManager().initLoader(0, null,
					mChannelItemLoaderCallback);
		} else {
			getLoaderManager().restartLoader(0, null,
					mChannelItemLoaderCallback);

		}
	}

	/**
	 * Discards the current loader and its cached result, so loadInBackground runs again for the
	 * same mChannel.
	 */
	public void refreshChannel() {
		getLoaderManager().restartLoader(0, null,
				mChannelItemLoaderCallback);
	}

	/**
	 * Connects the loader to the adapter: each delivered result replaces the adapter contents, and
	 * a reset empties them.
	 */
	private LoaderManager.LoaderCallbacks<YunzhaiChannelItem> mChannelItemLoaderCallback = new LoaderManager.LoaderCallbacks<YunzhaiChannelItem>() {

		@Override
		public Loader<YunzhaiChannelItem> onCreateLoader(int id, Bundle args) {
			L.d(this, "onCreateLoader");
			return new ChannelItemLoader(getActivity(), mChannel);
		}

		@Override
		public void onLoadFinished(Loader<YunzhaiChannelItem> loader, YunzhaiChannelItem data) {
			L.d(this, "onLoadFinished");
			// A null result means both the network fetch and the cached file failed; clearing the
			// adapter brings up the empty view.
			if(data == null) {
				L.w(this, "onLoadFinished: null");
				mAdapter.setData(null);
				return;
			}
			L.d(this, "onLoadFinished: " + data.ChnName);
			
			mAdapter.setData(data);
			
			if (getView() != null) {
				isResumed();
			}
		}

		@Override
		public void onLoaderReset(Loader<YunzhaiChannelItem> loader) {
			mAdapter.setData(null);
		}
	};

	/**
	 * Requires the list in the layout to be a PinnedHeaderListView, otherwise the cast throws. The
	 * header background color is cached first so that header fading can blend toward white from
	 * it.
	 */
	private void setupListView(Intent intent) {
		PinnedHeaderListView list = (PinnedHeaderListView)getListView();
		mPinnedHeaderBackgroundColor = getResources().getColor(R.color.header_background);
		getResources().getColor(R.color.header_background);
		// Inflated against the list but not attached; the list view owns and draws this header
		// itself.
		View pinnedHeader = getActivity().getLayoutInflater().inflate(R.layout.fragment_info_channel_item_header, list, false);
		list.setPinnedHeaderView(pinnedHeader);
		list.setDividerHeight(0);
		list.setOnScrollListener(mAdapter);
		
	}

	@Override
	public void onPause() {
		L.d(this, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		L.d(this, "onResume");
		super.onResume();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Without a connection, broadcasts a network-error action and opens nothing.
		if(!NetworkUtils.isConnectedToNetwork(getActivity())) {
			Intent i = new Intent("com.galnovia.yunzhai.action.NETWORK_ERROR");
			getActivity().sendBroadcast(i);
			return;
		}
		
		
		YunzhaiChannelItem.ChannelItem item = mAdapter.getItem(position);
		
		// The viewer URL is built from the item's FID and passed together with the item itself.
		String url = "http://files.example:80/view?fid="+item.FID;

		Intent intent = new Intent(getActivity(), InfoViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("ChannelItem", item);
		startActivity(intent);
	}

	private boolean loadingMore = false;  
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	/**
	 * Holds the loaded items and keeps a section index over them. It also serves as the
	 * pinned-header source and scroll listener for the list. mIndexer is null whenever the adapter
	 * is empty or invalidated, and every index query falls back to -1 in that case.
	 */
	private static class ChannelItemListAdapter extends ArrayAdapter<YunzhaiChannelItem.ChannelItem>
	implements SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {				
		private Context mContext;
		private final LayoutInflater mInflater;
		private SectionIndexer mIndexer;

		public ChannelItemListAdapter(Context context,
				int resource) {
			super(context, resource);
			L.d(this, "ChannelItemListAdapter");
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * ArrayAdapter's clear and add call notifyDataSetChanged while notify-on-change is enabled
		 * (the default), so the overridden version rebuilds the section index after the clear and
		 * after each add.
		 */
		public void setData(YunzhaiChannelItem data) {
			L.d(this, "setData");
			clear();
			if(data != null) {
				L.d(this, "data size: "+ data.mList.size());				
				for(YunzhaiChannelItem.ChannelItem item : data.mList) {
					add(item);
				}
			}
		}

		protected void findAndCacheViews(View view) {
			
			InfoItemViews views = new InfoItemViews();
			views.headerView = view.findViewById(R.id.header);
			views.headerTextView = (TextView)view.findViewById(R.id.header_text);
			views.headerCountView = (TextView)view.findViewById(R.id.header_count_text);
			views.headerTextView.getPaint().setFakeBoldText(true);

			
			views.dividerView = view.findViewById(R.id.info_divider);
			views.titleView = (TextView)view.findViewById(R.id.info_item_title);
			views.abstractView = (TextView)view.findViewById(R.id.info_item_abstract);
			views.thumbnailView = (ImageView)view.findViewById(R.id.info_item_thumbnail);
			views.dateView = (TextView)view.findViewById(R.id.info_item_date);
			views.fromView = (TextView)view.findViewById(R.id.info_item_from);
			views.fromUserView = (TextView)view.findViewById(R.id.info_item_from_user);
			
			views.titleView.getPaint().setFakeBoldText(true);
			// Set the view's tag for easy access
			view.setTag(views);
		}

		/**
		 * The holder is created and tagged before bindView and bindSectionHeader run, because both
		 * read it back through getTag.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			final View view;
			// Reuse convertView when available; inflate only when the list supplies none.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.fragment_info_channel_item,
						parent, false);
			} else {
				view = convertView;
			}

			findAndCacheViews(view);
			bindView(view, mContext, getItem(pos));
			bindSectionHeader(view, pos, true);
			return view;
		}

		/**
		 * TermType must be a numeric string, since Integer.valueOf throws otherwise. Each row is
		 * reset to single-line title, visible abstract and left-aligned date so recycled views do
		 * not keep another row's settings.
		 */
		public void bindView(View view, Context context, YunzhaiChannelItem.ChannelItem item ) {
			final InfoItemViews views = (InfoItemViews)view.getTag();
			
			String info_title = item.Title;
			String info_abstract = item.Abstract;
			String thumbnailId = item.IconFID;
			String date = item.CTime;
			String termtype = item.TermType;
			String uname = item.UName;			

			views.titleView.setText(info_title);
			views.abstractView.setText(info_abstract);
			views.dateView.setText(date);
			views.fromView.setText(ApiContract.term_type_string(Integer.valueOf(termtype)));
			views.fromUserView.setText(uname);
			views.titleView.setSingleLine(true);
			views.abstractView.setVisibility(View.VISIBLE);
			views.dateView.setGravity(Gravity.LEFT);
			
			// A thumbnail is fetched only for an IconFID that passes all three checks; any other
			// value removes the image view from layout with GONE.
			if(thumbnailId != null && !thumbnailId.equals("") && !thumbnailId.equals("00000000000000000000000000000000")) {
				// Clears the bitmap first so a recycled row does not show the previous item's
				// image while the download runs.
				views.thumbnailView.setImageBitmap(null);
				
				String url = "http://files.example:80/view?fid="+thumbnailId;
				new DownloadImageTask(views.thumbnailView).execute(url);
              
				views.thumbnailView.setVisibility(View.VISIBLE);
			}  else {
				views.thumbnailView.setVisibility(View.GONE);
			}
		}
		/**
		 * With headers enabled, a row shows the header only when it is the first position of its
		 * section, and the header text is the section's CTime. The second check below then sets
		 * the divider again, hiding it on the last row of a section so it does not sit above the
		 * next header.
		 */
		private void bindSectionHeader(View view, int position, boolean displaySectionHeaders) {
			final InfoItemViews views = (InfoItemViews)view.getTag();
			
			if (!displaySectionHeaders) {
				views.headerView.setVisibility(View.GONE);
				views.dividerView.setVisibility( position == 0 ? View.GONE : View.VISIBLE);
			} else {
				final int section = getSectionForPosition(position);
				if (getPositionForSection(section) == position) {
					String title = (String)mIndexer.getSections()[section];
					views.headerTextView.setText(title);
					String count = String.valueOf(((SessionsSectionIndexer)mIndexer).getPositionItemForSection(section));
					views.headerCountView.setText(count);
					views.headerView.setVisibility(View.VISIBLE);
					views.dividerView.setVisibility(View.GONE);
				} else {
					views.headerView.setVisibility(View.GONE);
					views.dividerView.setVisibility(View.VISIBLE);
				}

				int nextSection = section + 1;
			    final int nextSectionPosition = getPositionForSection(nextSection);
			    // Example: sections starting at positions 0 and 3 give nextSectionPosition 3 for
			    // section 0, so position 2 hides its divider. In the final section the lookup can
			    // return -1, and then the divider stays visible.
			    if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			    	views.dividerView.setVisibility(View.GONE);
			    } else {
			    	views.dividerView.setVisibility(View.VISIBLE);
			    }
			}
		}

		/**
		 * Groups runs of adjacent items with equal CTime; items are not sorted, so equal values
		 * that are apart form separate sections. Example: CTimes A, A, B, A give sections [A, B,
		 * A] with counts [2, 1, 1]. Every item's CTime must be non-null, because equals is called
		 * on it.
		 */
		@Override
	    public void notifyDataSetChanged() {
	        int itemCount = getCount();
	        if (itemCount > 0) {
	            ArrayList<String> tmpChannels = Lists.newArrayList();
	            ArrayList<Integer> tmpCounts = Lists.newArrayList();
	            int count = 0;
	            String currentChannel = null;

	            for (int i = 0; i < itemCount; i++) {
	            	String channel = getItem(i).CTime;
	                if (!channel.equals(currentChannel)) {
	                    if (count > 0) {
	                    	tmpChannels.add(currentChannel);
	                        tmpCounts.add(count);
	                    }
	                    currentChannel = channel;
	                    count = 1;
	                } else {
	                    count++;
	                }
	            }
	            // Adds the last run, which the loop only records when a new value starts.
	            if (count > 0) {
	            	tmpChannels.add(currentChannel);
	                tmpCounts.add(count);
	            }

	            final String[] channels = new String[tmpChannels.size()];
	            final int[] channelCounts = new int[tmpChannels.size()];
	            for(int i=0; i< tmpChannels.size(); i++)
	            	channels[i] = tmpChannels.get(i);
	            for(int i=0; i< tmpCounts.size(); i++)
	            	channelCounts[i] = tmpCounts.get(i);
	            updateIndexer(channels, channelCounts);
	        } else {
	            updateIndexer(null, null);
	        }

	        // The index is rebuilt before the superclass notifies observers, so views rebound
	        // during that notification already see the new sections.
	        super.notifyDataSetChanged();
	    }

	    @Override
	    public void notifyDataSetInvalidated() {
	        updateIndexer(null, null);
	        super.notifyDataSetInvalidated();
	    }

	    /**
	     * Both arrays must be non-null to build an indexer; otherwise every section query returns
	     * -1 until the next non-empty change.
	     */
	    private void updateIndexer(String[] sections, int[] counts) {
	        if (sections != null && counts != null) {
	            mIndexer = new SessionsSectionIndexer(sections, counts);
	        } else {
	            mIndexer = null;
	        }

	    }

		/**
		 * Returns 0 when there are no items or no index, 2 on the last row of a section (the
		 * boundary described by the comment below), and 1 otherwise.
		 */
		@Override
		public int getPinnedHeaderState(int position) {
			

			if (getCount() == 0) {
				// Nothing to do, we don't have any items
				return 0;
			}

			YunzhaiChannelItem.ChannelItem item = getItem(position);
			if (mIndexer == null || item == null || position < 0) {
				// No indexer is setup
				return 0;
			}

			final int section = getSectionForPosition(position);
			final int nextSectionPosition = getPositionForSection(section + 1);

			// The last item of a section pushes the pinned header up.
			final boolean hasBoundary = nextSectionPosition != -1
					&& position == nextSectionPosition - 1;

			return hasBoundary
					? 2
					: 1;
		}

		/**
		 * Header child views, the original text colors and the original background are cached in
		 * the header's tag on first use. A full-opacity header can then be restored exactly after
		 * it has been drawn faded.
		 */
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			PinnedHeaderCache cache = (PinnedHeaderCache)header.getTag();
			if(cache == null) {
				cache = new PinnedHeaderCache();
				cache.hTextView = (TextView)header.findViewById(R.id.header_text);
	            cache.hCountView = (TextView)header.findViewById(R.id.header_count_text);
	            cache.textColor = cache.hTextView.getTextColors();
	            
	            cache.background = header.getBackground();
	            cache.hTextView.getPaint().setFakeBoldText(true);
	            
	            header.setTag(cache);
			}
			
			final int section = getSectionForPosition(position);
			// The section is -1 when no indexer exists, and the header is then left unchanged.
			if(section != -1) {
				String title = (String)mIndexer.getSections()[section];
				cache.hTextView.setText(title);
				String count = String.valueOf(((SessionsSectionIndexer)mIndexer).getPositionItemForSection(section));
				cache.hCountView.setText(count);
			
				if(alpha == 0xff) {
					header.setBackgroundDrawable(cache.background);
					cache.hTextView.setTextColor(cache.textColor);
				} else {
					// Blends the background toward white by 255 - alpha. Example: alpha 128 gives
					// ta 127, and a red channel of 100 becomes 100 + 155 * 127 / 255 = 177 in
					// integer math. The text keeps its default color with alpha applied.
					int r, g, b, ta, tr, tg, tb;
					
					ta = 0xff - alpha;
					
					r = Color.red(mPinnedHeaderBackgroundColor);
					tr = 0xff - r;
					g = Color.green(mPinnedHeaderBackgroundColor);
					tg = 0xff - g;
					b = Color.blue(mPinnedHeaderBackgroundColor);
					tb = 0xff - b;
					
					
					header.setBackgroundColor(Color.rgb(r + tr * ta / 255, g + tg * ta / 255, b + tb * ta / 255));
					
					int defaultColor = cache.textColor.getDefaultColor();
					r = Color.red(defaultColor);
					g = Color.green(defaultColor);
					b = Color.blue(defaultColor);
					
					cache.hTextView.setTextColor(Color.argb(alpha, r, g, b));
				}
			}
		}

		@Override
		public Object[] getSections() {
			// With no index, a single blank section is reported instead of an empty array.
			return mIndexer == null ? new String[] { " " } : mIndexer.getSections();
		}

		@Override
		public int getPositionForSection(int section) {
			return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { }

		/**
		 * Forwards the first visible position so the list can reposition and fade its pinned
		 * header on every scroll.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(view instanceof PinnedHeaderListView) {
	            ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
	        }
		}
	}
	
	/**
	 * Loads one page of a channel's items off the main thread. The last result is kept in
	 * mYunzhaiChannelItem so a restarted loader can hand it back at once without another fetch.
	 */
	private static class ChannelItemLoader extends AsyncTaskLoader<YunzhaiChannelItem>	{
		static final boolean DEBUG = false;

		YunzhaiChannelItem mYunzhaiChannelItem = null;
		private Context mContext;
		/**
		 * Page size for each request; only offset 0 is ever requested, so at most this many items
		 * are shown.
		 */
		private static final int MAX_ITEM_COUNT = 20;
		
		private YunzhaiChannel.Channel mChannel = null;
		public ChannelItemLoader(Context context, YunzhaiChannel.Channel channel) {
			super(context);
			L.d(this, "ChannelItemLoader");
			mContext = context;
			mChannel = channel;
		}
		
		/**
		 * Reads back the single String object written by saveToFile from the app store directory.
		 * Any missing file, I/O error or unknown class yields null.
		 */
		private String loadFromFile(String filename) {
			L.d(this, "ChannelItemLoader: loadFromFile");

			String res = null;
			try {
				FileInputStream in = new FileInputStream(YunzhaiProApplication.getInstance().getStoreDir()+"/"+filename);
				try {
					ObjectInputStream is = new ObjectInputStream(in);
					res=(String) is.readObject();
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return res;
		}
		
		/**
		 * Overwrites the channel's file with the raw JSON and returns whether writing completed;
		 * loadInBackground does not check the result.
		 */
		private boolean saveToFile(String filename, String res) {
			L.d(this, "ChannelItemLoader: saveToFile");
			boolean ok = false;
			try {
				FileOutputStream out = new FileOutputStream(YunzhaiProApplication.getInstance().getStoreDir()+"/"+filename);
				try {
					ObjectOutputStream os = new ObjectOutputStream(out);
					os.writeObject(res);
					os.close();
					ok  = true;
				} finally {
					out.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return ok;
		}

		/**
		 * ChnID must be a numeric string for Integer.valueOf. A non-null network response is
		 * parsed and also written to the cache file. A null response falls back to that file, and
		 * the loader returns null when both sources fail.
		 */
		@Override
		public YunzhaiChannelItem loadInBackground() {
			L.d(this, "loadInBackground: "+ mChannel.ChnID);
			YunzhaiChannelItem yunzhaiChannelItem = null;
			String respStrJson = null;

			NetworkJsonExecutor executor = NetworkJsonExecutor
					.newInstance(mContext);
			respStrJson = executor.doGetChannelItemList(
					Integer.valueOf(mChannel.ChnID),
					0,
					MAX_ITEM_COUNT);

			if (respStrJson != null) { // 网络访问成功,载入信息
				yunzhaiChannelItem = YunzhaiChannelItem.loadFromJson(respStrJson);				
				saveToFile(mChannel.ChnID, respStrJson);
				
			} else { // 访问不成功，从文件中读取
				respStrJson = loadFromFile(mChannel.ChnID);
				
				// An empty cached string is treated like a missing file and not parsed.
				if(respStrJson!=null && !respStrJson.equals("")) {
					yunzhaiChannelItem = YunzhaiChannelItem.loadFromJson(respStrJson);
				}
			}

			return yunzhaiChannelItem;
		}
		
		@Override
		public void deliverResult(YunzhaiChannelItem data) {
			L.d(this, "deliverResult");
			if (isReset()) {
				if (data != null) {
					onReleaseResources(data);
				}
			}
			YunzhaiChannelItem oldData = data;
			mYunzhaiChannelItem = data;

			if (isStarted()) {
				super.deliverResult(data);
			}

			if (oldData != null) {
				onReleaseResources(oldData);
			}
		}
		
		/**
		 * Hands back any cached result immediately, then forces a fetch only when content changed
		 * or nothing has been loaded yet.
		 */
		@Override
		protected void onStartLoading() {
			L.d(this, "onStartLoading: "+ mChannel.ChnID);

			if (mYunzhaiChannelItem != null) {
				deliverResult(mYunzhaiChannelItem);
			}

			if (takeContentChanged() || mYunzhaiChannelItem == null) {
				forceLoad();
			}
		}
		
		@Override
		protected void onStopLoading() {
			L.d(this, "onStopLoading");
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		@Override
		public void onCanceled(YunzhaiChannelItem data) {
			L.d(this, "onCanceled");
			super.onCanceled(data);

			onReleaseResources(data);
		}

		/**
		 * Stops loading and drops the cached result, so the next start fetches again.
		 */
		@Override
		protected void onReset() {
			L.d(this, "onReset");
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			if (mYunzhaiChannelItem != null) {
				onReleaseResources(mYunzhaiChannelItem);
				mYunzhaiChannelItem = null;
			}
		}

		protected void onReleaseResources(YunzhaiChannelItem data) {
			L.d(this, "onReleaseResources");
			//nothing to do
		}
	}
	
	/**
	 * View holder stored in each row's tag so binding uses the looked-up children instead of
	 * searching the row again.
	 */
	public static final class InfoItemViews {
		TextView titleView;
		View headerView;
		View dividerView;
		TextView abstractView;
		TextView dateView;
		TextView headerTextView;
		TextView headerCountView;
		ImageView thumbnailView;
		TextView fromView;
		TextView fromUserView;
	}

	/**
	 * Tag object for the pinned header view, filled on the first configurePinnedHeader call.
	 */
	static final class PinnedHeaderCache {
        public TextView hTextView;
        public TextView hCountView;
        
        public ColorStateList textColor;
        public Drawable background;
    }
}

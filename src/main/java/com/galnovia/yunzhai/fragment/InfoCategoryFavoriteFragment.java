/*
 * Shows the non-deleted rows behind a content URI, newest first, in a list that groups rows by
 * month and year under section headers, with one header pinned at the top while scrolling. A
 * CursorLoader runs the query; when it finishes, the adapter swaps in the cursor and rebuilds its
 * section index from each row's create_date. Each row is then bound with its data and, when it
 * starts a section, its header. The loader is restarted when the view mode changes, when the
 * fragment resumes, and when the observed favorites table changes. Tapping a row opens a viewer
 * activity built from that row's fid, cid and title.
 */
package com.galnovia.yunzhai.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.activity.InfoViewActivity;
import com.galnovia.yunzhai.json.YunzhaiChannelItem;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.DownloadImageTask;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.Lists;
import com.galnovia.yunzhai.widget.PinnedHeaderListView;
import com.galnovia.yunzhai.widget.SessionsSectionIndexer;

import java.util.ArrayList;

public class InfoCategoryFavoriteFragment extends ListFragment {
  /**
   * Bundle key under which the checked list position survives recreation; -1 means nothing is
   * checked.
   */
  private static final String STATE_CHECKED_POSITION = "checkedPosition";
  
  private CursorAdapter mAdapter;

  private Uri mUri;
  private View mContentView;
  /**
   * True shows each row as a snippet with its abstract and thumbnail; false shows a compact row.
   * It is read in bindView, so rows only change after they are rebound.
   */
  private boolean isViewAsSnippet = true;
  /**
   * Base colour for the pinned header fade in configurePinnedHeader; it is set in setupListView,
   * which must run before any scrolling.
   */
  private int mPinnedHeaderBackgroundColor;
  private int mCheckedPosition = -1;
  private boolean mShowWeekdays = true;

  /**
   * Builds the fragment with the URI stored under "uri" in its arguments, where
   * reloadFromArguments later reads it.
   */
  public static InfoCategoryFavoriteFragment newInstance(Uri uri) {
    InfoCategoryFavoriteFragment f = new InfoCategoryFavoriteFragment();

    Bundle args = new Bundle();
    args.putParcelable("uri", uri);
    f.setArguments(args);

    return f;
  }
  
  @Override
  public void onAttach(Activity activity) {
 	  L.d(this, "onAttach");   	  
      super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    L.d(this, "onCreate");
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      L.d(this, "onCreateView");    	  
      mContentView = inflater.inflate(R.layout.fragment_info_channel,null);
      
      return mContentView;
  }

  /**
   * Restarting the loader delivers a fresh cursor, so every visible row is rebound with the new
   * mode.
   */
  public void changeViewAs(boolean bViewAs) {
    isViewAsSnippet = bViewAs;
  	L.d(this, "isViewAsSnippet:" + isViewAsSnippet);    	  
    getLoaderManager().restartLoader(FavoriteInfoQuery._TOKEN, null, mLoaderCallback);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    L.d(this, "onActivityCreated");    
    super.onActivityCreated(savedInstanceState);

    // The list must be a PinnedHeaderListView, because setupListView casts it.
    final ListView listView = getListView();
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // Reset runs first and clears the checked position; the saved position is restored after it so
    // the reset does not overwrite it.
    reloadFromArguments(getArguments(), false);

    if (savedInstanceState != null) {
      // Make sure our UI is in the correct state.
    	mCheckedPosition = savedInstanceState.getInt(STATE_CHECKED_POSITION, -1);
    }
  }

  /**
   * Reads the URI from the fragment's own arguments, installs a new adapter, configures the list,
   * then starts the loader. With reset false, initLoader reuses an existing loader; with reset
   * true, restartLoader forces a new query.
   */
  public void reloadFromArguments(Bundle arguments, boolean reset) {
    mCheckedPosition = -1;

    mUri = getArguments().getParcelable("uri");
    L.d(this, "reloadFromArguments: " + mUri.toString());

  	// The adapter starts with no cursor; onLoadFinished supplies one.
  	mAdapter = new ViewAsSnippetAdapter(getActivity(), null);
    setListAdapter(mAdapter);
    
    // Must come after the adapter is created, because setupListView registers the adapter as the
    // scroll listener.
    setupListView(getActivity().getIntent());

    // Start background query
    if(!reset)
    	getLoaderManager().initLoader(FavoriteInfoQuery._TOKEN, null, mLoaderCallback);
    else
    	getLoaderManager().restartLoader(FavoriteInfoQuery._TOKEN, null, mLoaderCallback);
    
  }

  /**
   * Hooks the pinned header into the list. It inflates a separate header view and makes the
   * adapter the scroll listener, so onScroll can move the header.
   */
  private void setupListView(Intent intent) {
	  PinnedHeaderListView list = (PinnedHeaderListView)getListView();
	  Resources res = getResources();
	  // Configure pinned header
	  mPinnedHeaderBackgroundColor = res.getColor(R.color.header_background);
	  int mPinnedHeaderTextColor = res.getColor(R.color.header_background);
	  View pinnedHeaderView = getActivity().getLayoutInflater().inflate(R.layout.fragment_info_channel_item_header, list, false);
	  list.setPinnedHeaderView(pinnedHeaderView);
	  // Zero divider height because each row draws its own divider, which bindSectionHeader shows
	  // or hides.
	  list.setDividerHeight(0);
	  list.setOnScrollListener((ViewAsSnippetAdapter) mAdapter);
  }
  
  @Override
  public void onResume() {
	  L.d(this, "onResume");    	  	  
      super.onResume();
      // The notifyForDescendants flag is true, so changes to any URI under the favorites table
      // also trigger a reload. This registration is paired with the unregister in onPause.
      getActivity().getContentResolver().registerContentObserver(GalnoviaContract.FavoriteInfoTable.CONTENT_URI, true,
          mChangesObserver);
      
      // mUri is null until reloadFromArguments has run, so no query is restarted before then.
      if (mUri != null) {       	  
    	  getLoaderManager().restartLoader(FavoriteInfoQuery._TOKEN, null, mLoaderCallback);
      }

  }
  
  @Override
  public void onPause() {
	  L.d(this, "onPause");
      super.onPause();
      // Unregistering here stops reloads while the fragment is not in the foreground.
      getActivity().getContentResolver().unregisterContentObserver(mChangesObserver);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(STATE_CHECKED_POSITION, mCheckedPosition);
  }
  
  /**
   * The Handler is created when the fragment is constructed, so onChange runs on that thread's
   * looper. The checks skip restarting the loader when the fragment is detached or has no URI.
   */
  private ContentObserver mChangesObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange) {
      if (getActivity() == null || mUri == null) {
        return;
      }

      // Restart loading process
      getLoaderManager().restartLoader(FavoriteInfoQuery._TOKEN, null, mLoaderCallback);
    }
  };  
  
	/**
	 * Each index constant must match the position of its column in PROJECTION; for example,
	 * CREATE_DATE is 8 and "create_date" is the ninth entry. Reordering one without the other
	 * makes bindView read the wrong columns.
	 */
	public interface FavoriteInfoQuery {
		String[] PROJECTION = {
		        "_id", "cid", "title", "author",
		        "abstract", "thumbnail", "did",
		        "fid", "create_date", "create_term_class", "create_term_type", "src_url",
		};
		
		/**
		 * Loader id shared by every initLoader and restartLoader call in this fragment.
		 */
		public int _TOKEN = 1;

		public int INFO_ID = 0;
		public int INFO_CID = 1;
		public int INFO_TITLE = 2;
		public int INFO_AUTHOR = 3;
		public int INFO_ABSTRACT = 4;
		public int INFO_THUMBNAIL = 5;
		public int INFO_DID = 6;
		public int INFO_FID = 7;
		public int CREATE_DATE = 8;
		public int TERM_CLASS = 9;
		public int TERM_TYPE = 10;
		public int SRC_URL = 11;		
	}
  
  private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {      
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      switch (id) {
        // FavoriteInfoQuery._TOKEN is the only id this fragment starts.
        case FavoriteInfoQuery._TOKEN:
            // The query keeps only rows whose delete_flag is 0 and orders them by create_date,
            // newest first. Rows from the same month are therefore next to each other, which the
            // section grouping relies on.
            return new CursorLoader(getActivity(), mUri, FavoriteInfoQuery.PROJECTION, "delete_flag=0",
                null, "create_date" + " DESC");
      }
      return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	if ( cursor != null ) {
    		  // The activity title shows a fixed label followed by the row count, for example
    		  // "(5)" for five rows.
    		  getActivity().setTitle("所有信息" + "(" + String.valueOf(cursor.getCount()) + ")");
    	}
      
      // swapCursor triggers the adapter's notifyDataSetChanged, which rebuilds the section index
      // before the list redraws.
      mAdapter.swapCursor(cursor);
      if (getView() != null) {
    	  isResumed();
      }

      // Reapplies a restored selection once rows exist; it is skipped while the view is gone.
      if (mCheckedPosition >= 0 && getView() != null) {
        getListView().setItemChecked(mCheckedPosition, true);
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // Drops the cursor so the adapter stops reading data the loader is about to release.
      mAdapter.swapCursor(null);
    }
  };
  
  /**
   * Holder for one row's subviews, stored as the row's tag so each view is looked up only once per
   * inflated row.
   */
  public static final class InfoItemViews {
	    View headerView;
	    TextView headerTextView;
	    TextView headerCountView;
	    View dividerView;
	    TextView titleView;
	    TextView abstractView;
	    ImageView thumbnailView;
	    TextView dateView;
	    TextView fromView;
  }  
 
  /**
   * Cursor adapter that binds rows, indexes them into date sections for the SectionIndexer,
   * reports the pinned header state, and receives scroll events so the pinned header follows the
   * first visible item.
   */
  private class ViewAsSnippetAdapter extends CursorAdapter implements SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter,
    AbsListView.OnScrollListener {
    private final Context mContext;
    private SectionIndexer mIndexer;
    /**
     * Always true in this class, so bindSectionHeader always takes its sectioned branch.
     */
    private boolean mDisplaySectionHeaders = true;
    public ViewAsSnippetAdapter(Context context, Cursor c) {
      super(context, c, 0);
      mContext = context;
    }
    
	/**
	 * Looks up each subview once and stores them in an InfoItemViews tag. bindView and
	 * bindSectionHeader read that tag and assume it is present.
	 */
	protected void findAndCacheViews(View view) {
	    // Get the views to bind to
	    InfoItemViews views = new InfoItemViews();
	    views.headerView = view.findViewById(R.id.header);
	    views.headerTextView = (TextView) view.findViewById(R.id.header_text);
	    views.headerCountView = (TextView) view.findViewById(R.id.header_count_text);
	    views.headerTextView.getPaint().setFakeBoldText(true);
	    
		views.dividerView = view.findViewById(R.id.info_divider);			
	    views.titleView = (TextView) view.findViewById(R.id.info_item_title);
	    views.abstractView = (TextView) view.findViewById(R.id.info_item_abstract);
	    views.thumbnailView = (ImageView) view.findViewById(R.id.info_item_thumbnail);
	    views.dateView = (TextView) view.findViewById(R.id.info_item_date);
	    views.fromView = (TextView) view.findViewById(R.id.info_item_from);
	
	    views.titleView.getPaint().setFakeBoldText(true);
	    
	    view.setTag(views);
	}    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Let BindView do the heavy lifting
      if (!getCursor().moveToPosition(position)) {
        // Reaching this means the list asked for a position outside the current cursor.
        throw new IllegalStateException("couldn't move cursor to position " + position);
      }

      View v;
      // A recycled view without a tag was not inflated by newView, so it cannot be bound and a new
      // one is created instead.
      if (convertView == null || convertView.getTag() == null) {
        v = newView(mContext, getCursor(), parent);
      } else {
        v = convertView;
      }
      bindView(v, mContext, getCursor());
      // Section headers are bound after the row data and are handled by this getView rather than
      // by bindView.
      bindSectionHeader(v, position, mDisplaySectionHeaders);

      return v;
    }

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_info_channel_item, parent, false);
		findAndCacheViews(v);
		return v;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    InfoItemViews views = (InfoItemViews) view.getTag();

	    String title = cursor.getString(FavoriteInfoQuery.INFO_TITLE);
	    String abstract_str = cursor.getString(FavoriteInfoQuery.INFO_ABSTRACT);
	    String thumbnail = cursor.getString(FavoriteInfoQuery.INFO_THUMBNAIL);

		long timevalue = cursor.getLong(FavoriteInfoQuery.CREATE_DATE);
	    String date = android.text.format.DateUtils.formatDateTime(mContext, timevalue * 1000L, 
	    	   (DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE
	    	   | DateUtils.FORMAT_SHOW_TIME));
		int termtype = cursor.getInt(FavoriteInfoQuery.TERM_TYPE);
	    
	    views.titleView.setText(title);
	    views.abstractView.setText(abstract_str);
	    views.dateView.setText(date);
	    views.fromView.setText(ApiContract.term_type_string(termtype));
	    
	    // Compact mode: the title may wrap to two lines, and the abstract and thumbnail are
	    // hidden.
	    if(!isViewAsSnippet)
	    {
	    	views.titleView.setSingleLine(false);
	    	views.titleView.setMaxLines(2);
	    	views.abstractView.setVisibility(View.GONE);
	    	views.thumbnailView.setVisibility(View.GONE);
	    	views.dateView.setGravity(Gravity.RIGHT);
	    }
	    else
	    {
	    	views.titleView.setSingleLine(true);
	    	views.abstractView.setVisibility(View.VISIBLE);
	    	views.dateView.setGravity(Gravity.LEFT);
	    	
	    	// A thumbnail is fetched only when the column is non-null and differs from the fixed
	    	// string tested here; otherwise the image view is hidden.
	    	if(thumbnail != null && !thumbnail.equals("00000000000000000000000000000000"))
	    	{
	    		// Clears the image left over from the row this view last showed before the
	    		// asynchronous download replaces it.
	    		views.thumbnailView.setImageBitmap(null);

	            String apiUrl = "http://files.example:80/view?fid="+ thumbnail;
	            new DownloadImageTask(views.thumbnailView).execute(apiUrl);
	            
	            views.thumbnailView.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		views.thumbnailView.setVisibility(View.GONE);
	    	}
	    }
	} 
	
    /**
     * Binds the section header for a position in the list.
     */
    private void bindSectionHeader(View view, int position, boolean displaySectionHeaders) {
      InfoItemViews views = (InfoItemViews) view.getTag();
      if (!displaySectionHeaders) {
        views.headerView.setVisibility(View.GONE);
    	views.dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
      } else {
        int section = getSectionForPosition(position);
        if (getPositionForSection(section) == position) {        	
          String title = (String) mIndexer.getSections()[section];
          views.headerTextView.setText(title);
          
          // The count text is whatever the indexer's getPositionItemForSection returns for this
          // section.
          String countStr = String.valueOf(((SessionsSectionIndexer)mIndexer).getPositionItemForSection(section));
          views.headerCountView.setText(countStr);
          
          views.headerView.setVisibility(View.VISIBLE);
          views.dividerView.setVisibility(View.GONE);
        } else {
          views.headerView.setVisibility(View.GONE);
          views.dividerView.setVisibility(View.VISIBLE);
        }
        // hide the divider for the last item in a section
        int nextSection = section + 1;
        if (getPositionForSection(nextSection) - 1 == position) {
        	views.dividerView.setVisibility(View.GONE);
        }
        else
        {
        	views.dividerView.setVisibility(View.VISIBLE);
        }
      }
    }

    @Override
    public void notifyDataSetChanged() {
      if (mShowWeekdays) {	
	        Cursor cursor = getCursor();
	        ArrayList<String> tmpWeekdays = Lists.newArrayList();
	        ArrayList<Integer> tmpCounts = Lists.newArrayList();
	
	        String lastWeekday = null;
	        int lastCount = 0;
	
	        // With no usable cursor, the index is cleared so the SectionIndexer methods return -1
	        // and getSections returns a single blank section.
	        if (cursor == null || cursor.isClosed()) {
	          updateIndexer(null, null);
	          super.notifyDataSetChanged();
	          return;
	        }
	
	        // Rewinds to before the first row so moveToNext visits every row, whatever position
	        // the last bind left the cursor at.
	        cursor.moveToPosition(-1);
	        while (cursor.moveToNext()) { 		       	
		        long timevalue = cursor.getLong(FavoriteInfoQuery.CREATE_DATE);
		        String curWeekday = android.text.format.DateUtils.formatDateTime(mContext, timevalue * 1000L, 
		     	   DAY_FLAGS);
	
	          if (!curWeekday.equals(lastWeekday)) {
	            // lastCount is 0 only before the first row, so no empty group is ever added.
	            if (lastCount > 0) {
	              tmpWeekdays.add(lastWeekday);
	              tmpCounts.add(lastCount);
	            }
	            lastWeekday = curWeekday;
	            lastCount = 1;
	          } else {
	            lastCount++;
	          }
	        }
	        // Flushes the final group, which the loop never closes itself.
	        if (lastCount > 0) {
	          tmpWeekdays.add(lastWeekday);
	          tmpCounts.add(lastCount);
	        }
	
	        String[] weekdays = new String[tmpWeekdays.size()];
	        int[] counts = new int[tmpWeekdays.size()];
	        for (int i = 0; i < tmpWeekdays.size(); i++) {
	        	weekdays[i] = tmpWeekdays.get(i);
	          	counts[i] = tmpCounts.get(i);
	        }
	        updateIndexer(weekdays, counts);
	        super.notifyDataSetChanged();
      }
    }

    @Override
    public void notifyDataSetInvalidated() {
      // Invalidated data has no valid positions, so the section index is dropped.
      updateIndexer(null, null);
      super.notifyDataSetInvalidated();
    }

    private void updateIndexer(String[] sections, int[] counts) {
      if (sections == null || counts == null) {
        mIndexer = null;
      } else {
        mIndexer = new SessionsSectionIndexer(sections,counts);
      }
    }

    /**
     * SectionIndexer methods
     * @param section
     * @return The first list position of the passed section
     */
    @Override
    public int getPositionForSection(int section) {
      // Returns -1 when there is no index; callers treat -1 as "no section".
      return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
    }

    /**
     * Returns the section array index for the passed list position.
     */
    @Override
    public int getSectionForPosition(int position) {
      return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
      // Returns one blank section instead of null when there is no index.
      return mIndexer == null ? new String[] { " " } : mIndexer.getSections();
    }

    /**
     * PinnedHeaderAdapter methods
     * @param position First visible item of the listview
     * @return The pinned header state for that position
     */
    @Override
    public int getPinnedHeaderState(int position) {
      Cursor cursor = getCursor();
      // Returns 0 (header gone) when there is nothing to index or no visible item.
      if (mIndexer == null || cursor == null || cursor.getCount() == 0 || position < 0) {
        // header gone
        return 0;
      }

      // The header should get pushed up if the top item shown
      // is the last item in a section.
      int section = getSectionForPosition(position);
      // Returns 2 (pushed up) when the top item is the last one in its section. For example, with
      // the next section starting at position 4, a top item at position 3 gives 2. Otherwise it
      // returns 1 (visible).
      int nextSectionPosition = getPositionForSection(section + 1);
      if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
        // header pushed up
        return 2;
      }

      // header visible
      return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
      // The first call caches the header's subviews and original colours on its tag so that full
      // opacity can restore them exactly.
      PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
      if (cache == null) {
        cache = new PinnedHeaderCache();
        cache.hTextView = (TextView) header.findViewById(R.id.header_text);
        cache.hCountView = (TextView) header.findViewById(R.id.header_count_text);
        cache.textColor = cache.hTextView.getTextColors();
        cache.background = header.getBackground();
        cache.hTextView.getPaint().setFakeBoldText(true);
        header.setTag(cache);
      }
      
      int section = getSectionForPosition(position);
      if (section != -1) {
        String title = (String) mIndexer.getSections()[section];
        cache.hTextView.setText(title);
        String countStr = String.valueOf(((SessionsSectionIndexer)mIndexer).getPositionItemForSection(section));
        cache.hCountView.setText(countStr);

        // At full opacity the original background and text colours are restored. Below that, each
        // background channel is blended toward 255: with alpha 128 and a channel of 0, the result
        // is 127 * 255 / 255 + 0 = 127. The text fades using the same alpha.
        if (alpha == 0xFF) {
          header.setBackgroundDrawable(cache.background);
          cache.hTextView.setTextColor(cache.textColor);
        } else {
          int r = Color.red(mPinnedHeaderBackgroundColor);
          int g = Color.green(mPinnedHeaderBackgroundColor);
          int b = Color.blue(mPinnedHeaderBackgroundColor);
          header.setBackgroundColor(Color.rgb((255 - alpha) * (255 - r) / 255 + r, (255 - alpha) * (255 - g) / 255 + g, (
              255 - alpha)
              * (255 - b)
              / 255 + b));

          int textColor = cache.textColor.getDefaultColor();
          cache.hTextView.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }
      }
    }

    /**
     * OnScrollListener methods, these manage the pinned header
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Passes the first visible position to the list, which asks getPinnedHeaderState and
      // configurePinnedHeader how to draw the header.
      if (view instanceof PinnedHeaderListView) {
        ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
  }
  
  
  /**
   * Formats a timestamp as month and year without the day of the month, so every row from the same
   * month gets the same section title.
   */
  private static final int DAY_FLAGS = android.text.format.DateUtils.FORMAT_SHOW_YEAR
          | android.text.format.DateUtils.FORMAT_SHOW_DATE
          | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY;

  
  /**
   * Per-header cache of subviews and original styling, kept in the pinned header's tag by
   * configurePinnedHeader.
   */
  static final class PinnedHeaderCache {

    public TextView hTextView;
    public TextView hCountView;
    public ColorStateList textColor;
    public Drawable background;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    mCheckedPosition = position;
    // The adapter returns its cursor already moved to this position, so the column reads below
    // refer to the tapped row.
    Cursor cursor = (Cursor) mAdapter.getItem(position);
    
    String fid = cursor.getString(cursor.getColumnIndex("fid"));
    
	  String url = "http://files.example:80/view?fid="+ fid;
	  
    Intent intent = new Intent(getActivity(), InfoViewActivity.class);
    intent.putExtra("url", url);
    
    ContentValues cv = toContentValues(cursor);  
    // The viewer reads the item as "ChannelItem": its cid for the mark, its title for the page.
    YunzhaiChannelItem.ChannelItem item = YunzhaiChannelItem.ChannelItem.newInstance();
    item.CID = cv.getAsString("cid");
    item.Title = cv.getAsString("title");
    intent.putExtra("ChannelItem", item);
    
    startActivity(intent);
  }
  
  /**
   * Copies cid as a long and copies title, abstract, thumbnail, src_url and fid when those columns
   * exist. Every other field gets 0, or an empty string for author. Only cid and title are read
   * afterwards; getAsString turns the long cid into text.
   */
  private ContentValues toContentValues(Cursor cursor)
  {
	  ContentValues cv = new ContentValues();  
	  cv.put("cid", cursor.getLong(cursor.getColumnIndex("cid")));
      cv.put("did", 0);
      cv.put("tag_count", 0);

      int index = cursor.getColumnIndex("title");
      if (index != -1)
    	  cv.put("title", cursor.getString(index));      
      cv.put("author", "");

      index = cursor.getColumnIndex("abstract");
      if (index != -1)
    	  cv.put("abstract", cursor.getString(index));

      index = cursor.getColumnIndex("thumbnail");
      if (index != -1)
    	  cv.put("thumbnail", cursor.getString(index));
      
      cv.put("share_flag", 0);
      cv.put("share_date", 0);
      cv.put("src_type", 0);

      index = cursor.getColumnIndex("src_url");
      if (index != -1)
    	  cv.put("src_url", cursor.getString(index));
      
      cv.put("src_app_desc", 0);
      cv.put("longitude", 0);
      cv.put("latitude", 0);
      cv.put("altitude", 0);
      cv.put("location", 0);

      index = cursor.getColumnIndex("fid");
      if (index != -1)
    	  cv.put("fid", cursor.getString(index));
      
      cv.put("mid", 0);
      cv.put("size", 0);
      cv.put("word_count", 0);
      cv.put("word_zh_count", 0);
      cv.put("word_en_count", 0);
      cv.put("file_count", 0);
      
      cv.put("total_size", 0);
      cv.put("sync_num", 0);
      cv.put("dirty_flag", 0);
      cv.put("delete_flag", 0);


      // 转秒数，下同
      cv.put("create_date", System.currentTimeMillis()/1000);
      // This value is taken from a separate clock read, so it can differ from create_date by one
      // second.
      cv.put("update_date", System.currentTimeMillis()/1000);
      cv.put("delete_date", 0);
      cv.put("brief_flag", 0);      
      
      return cv;
	  
  }
  
  
}

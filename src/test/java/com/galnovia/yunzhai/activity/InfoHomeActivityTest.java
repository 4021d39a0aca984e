package com.galnovia.yunzhai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.widget.PinnedHeaderListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoHomeActivityTest {

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	/** The list of the pager's page, once it shows rows. */
	private static ListView channelList(InfoHomeActivity home, int page) throws Exception {
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_session_detail);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > page);
		ListView list = ((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page)).getListView();
		waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Writes a cache file the way the home screen does. */
	private static void cache(String name, String json) throws Exception {
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(
				YunzhaiProApplication.getInstance().getStoreDir() + "/" + name))) {
			os.writeObject(json);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void pinnedHeaderFollowsSections() throws Exception {
		// offline, the default channels (id 0) read the channel's cached items: two of one day,
		// three of the day before
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			rows.append(i == 0 ? "" : ",").append("{\"CID\":\"" + i + "\",\"CTime\":\"2024-01-0"
					+ (i < 2 ? 2 : 1) + "\",\"TermType\":\"40000\"}");
		}
		cache("0", "{\"ChnItemList\":[" + rows + "]}");
		InfoHomeActivity home = Robolectric.buildActivity(InfoHomeActivity.class).setup().get();
		final ListView list = channelList(home, 0);
		View first = list.getChildAt(0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.header).getVisibility());
		assertEquals("2024-01-02", text(first, R.id.header_text));
		assertEquals("2", text(first, R.id.header_count_text));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header).getVisibility());
		PinnedHeaderListView.PinnedHeaderAdapter adapter = (PinnedHeaderListView.PinnedHeaderAdapter) list.getAdapter();
		assertEquals(1, adapter.getPinnedHeaderState(0));
		assertEquals(2, adapter.getPinnedHeaderState(1));
		assertEquals(1, adapter.getPinnedHeaderState(2));
		assertEquals(1, adapter.getPinnedHeaderState(4));

		// the section's last row nearly scrolled away: its header is pushed up and fades
		final View header = (View) field(list, "mHeaderView");
		TextView headerText = (TextView) header.findViewById(R.id.header_text);
		list.setSelectionFromTop(1, header.getHeight() / 2 - list.getChildAt(1).getHeight());
		waitFor(() -> list.getFirstVisiblePosition() == 1 && header.getTop() < 0);
		assertEquals("2024-01-02", headerText.getText().toString());
		assertTrue(Color.alpha(headerText.getCurrentTextColor()) < 255);
		assertTrue((Boolean) field(list, "mHeaderViewVisible"));

		list.setSelectionFromTop(2, 0);
		waitFor(() -> list.getFirstVisiblePosition() == 2 && header.getTop() == 0);
		assertEquals("2024-01-01", headerText.getText().toString());
		assertEquals("3", text(header, R.id.header_count_text));
		assertEquals(255, Color.alpha(headerText.getCurrentTextColor()));

		// without a cache the refreshed channel is empty and no header is drawn
		new File(YunzhaiProApplication.getInstance().getStoreDir() + "/0").delete();
		home.findViewById(R.id.home_btn_refresh).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, adapter.getPinnedHeaderState(0));
		waitFor(() -> !(Boolean) field(list, "mHeaderViewVisible"));
	}
}

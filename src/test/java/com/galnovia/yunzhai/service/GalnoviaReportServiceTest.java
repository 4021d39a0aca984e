/*
 * Runs GalnoviaReportService in Robolectric against a CloudServer that TestSupport starts before
 * each test and stops after it. The report() helper calls onHandleIntent directly, so each report
 * is finished when the call returns. The first test measures bytes sent through the static
 * total_send_byte counter. It then reads the server's resync flags back through a fresh login
 * after each report type. The second test checks how NetworkUtils packs the package's version name
 * into a long, and that it reports no Wi-Fi when the device has no Wi-Fi network.
 */
package com.galnovia.yunzhai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiUserLogin;
import com.galnovia.yunzhai.util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yunzhaistub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class GalnoviaReportServiceTest {
	/**
	 * Started in setUp and stopped in tearDown, so every test talks to its own running server.
	 */
	private CloudServer server;
	private YunzhaiProApplication app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		app = YunzhaiProApplication.getInstance();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
	}

	/**
	 * A null type leaves the extra out, so the service picks its own default type; the test sees
	 * that default go out as a keep-alive. Calling onHandleIntent on the test thread skips the
	 * service's own worker, so assertions right after the call see its effects.
	 */
	private void report(Integer type) {
		Intent intent = new Intent(app, GalnoviaReportService.class);
		if (type != null) {
			intent.putExtra(GalnoviaReportService.EXTRA_REPORT_TYPE, type);
		}
		Robolectric.buildService(GalnoviaReportService.class, intent).create().get().onHandleIntent(intent);
	}

	/** Logs in again and gives the server's resync flags: term info and app list still wanted. */
	private String login() {
		ApiUserLogin login = new ApiUserLogin("editor", "editor-pass");
		assertEquals(0, TestSupport.execute(login));
		// The app's login state is set here in addition to the server login, because reports are
		// only expected to go out for an online user.
		app.setLogin(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN);
		// Joined as "term,app", so a fresh account that wants both gives "1,1".
		return login.resp_resyncterm + "," + login.resp_resyncapp;
	}

	@Test
	public void sendsKeepAliveTerminalInfoAndAppListForAnOnlineUser() {
		// Measuring the counter before and after one report gives the size of that report; before
		// login nothing goes out, so the count stays the same.
		long sent = ApiContract.ClientContractInfo.total_send_byte;
		report(null);
		assertEquals(sent, ApiContract.ClientContractInfo.total_send_byte);

		assertEquals("1,1", login());
		sent = ApiContract.ClientContractInfo.total_send_byte;
		report(null);
		// a keep-alive PDU: header, line state and local ip
		assertEquals(ApiContract.DSTP_PDU_REQ_HEADER_LEN + 8, ApiContract.ClientContractInfo.total_send_byte - sent);

		// Each report clears only its own flag on the server, and each login reads both flags. So
		// the term-info report turns "1,1" into "0,1", and only then does the app-list report give
		// "0,0".
		report(GalnoviaReportService.REPORT_TYPE_TERM_INFO_NOTIFY);
		assertEquals("0,1", login());
		report(GalnoviaReportService.REPORT_TYPE_TERM_APP_NOTIFY);
		assertEquals("0,0", login());
	}

	@Test
	public void terminalVersionAndWifiStateAreReadForAnyVersionNameAndNetwork() {
		// the reports' version: four dotted parts, 16 bits each; three parts, or a part above 127
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The package's current name packs as parts 1, 0, 0 and 1: the first part shifted left 48
		// bits, and the last part in the low 16 bits.
		assertEquals((1L << 48) | 1, NetworkUtils.getYunzhaiVersion(app));
		info.versionName = "1.0.200.1";
		// The 200 sits whole in bits 16 to 31 as 200 << 16; it does not wrap negative, as a byte
		// above 127 would.
		assertEquals((1L << 48) | (200L << 16) | 1, NetworkUtils.getYunzhaiVersion(app));
		info.versionName = "1.2.3";
		// Three parts fill the top three 16-bit fields and leave the lowest one 0.
		assertEquals((1L << 48) | (2L << 32) | (3L << 16), NetworkUtils.getYunzhaiVersion(app));
		// a device without Wi-Fi
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// With the Wi-Fi network info set to null, the check gives false and does not fail on the
		// missing info.
		assertFalse(NetworkUtils.isConnectedToWifi(app));
	}
}

package com.galnovia.yunzhai.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiUserLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yunzhaistub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class GalnoviaReportServiceTest {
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
		app.setLogin(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN);
		return login.resp_resyncterm + "," + login.resp_resyncapp;
	}

	@Test
	public void sendsKeepAliveTerminalInfoAndAppListForAnOnlineUser() {
		long sent = ApiContract.ClientContractInfo.total_send_byte;
		report(null);
		assertEquals(sent, ApiContract.ClientContractInfo.total_send_byte);

		assertEquals("1,1", login());
		sent = ApiContract.ClientContractInfo.total_send_byte;
		report(null);
		// a keep-alive PDU: header, line state and local ip
		assertEquals(ApiContract.DSTP_PDU_REQ_HEADER_LEN + 8, ApiContract.ClientContractInfo.total_send_byte - sent);

		report(GalnoviaReportService.REPORT_TYPE_TERM_INFO_NOTIFY);
		assertEquals("0,1", login());
		report(GalnoviaReportService.REPORT_TYPE_TERM_APP_NOTIFY);
		assertEquals("0,0", login());
	}
}

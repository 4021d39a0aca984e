package com.galnovia.yunzhai;

import static org.junit.Assert.assertTrue;

import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiHttpRequest;
import com.galnovia.yunzhai.networkapi.ApiUserLogin;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import yunzhaistub.CloudServer;

/** Helpers for Robolectric tests that talk to the stand-in cloud server in stubs/server. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Starts the server with the shipped seed (stubs/server/seed.json) on a free loopback port and
	 * points the client's HTTP at it through http.proxyHost / http.proxyPort. Calls resetApp().
	 */
	public static CloudServer startServer() throws IOException {
		resetApp();
		CloudServer server;
		try (InputStream seed = TestSupport.class.getResourceAsStream("/seed.json")) {
			server = CloudServer.start(seed, 0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/**
	 * Stops the server and closes the local database a login opened. The proxy setting stays, so
	 * later requests find the port closed and nothing leaves this machine.
	 */
	public static void stopServer(CloudServer server) {
		YunzhaiProApplication app = YunzhaiProApplication.getInstance();
		if (app.isLogin() != YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT) {
			app.setLogin(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT);
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Robolectric keeps static state between tests but makes a new application for each: points
	 * ApiContract at this test's application and clears the signed-in user.
	 */
	public static YunzhaiProApplication resetApp() {
		YunzhaiProApplication app = (YunzhaiProApplication) RuntimeEnvironment.getApplication();
		setStatic(ApiContract.class, "mDxApp", app);
		ApiContract.ClientContractInfo.uid = 0;
		ApiContract.ClientContractInfo.tid = 0;
		ApiContract.ClientContractInfo.session_id = 0;
		ApiContract.ClientContractInfo.local_sync_no = 0;
		ApiContract.ClientContractInfo.server_sync_no = 0;
		ApiContract.ClientContractInfo.last_user_name = "";
		ApiContract.ClientContractInfo.last_user_passwd = "";
		return app;
	}

	/** Runs one command through NetworkExecutor and returns its status. */
	public static int execute(ApiHttpRequest api) {
		YunzhaiProApplication app = YunzhaiProApplication.getInstance();
		return NetworkExecutor.newInstance(app, app.getContentResolver()).execute(api);
	}

	/** Logs in and, on success, opens the account's local database as the app does. */
	public static int login(String name, String password) {
		int status = execute(new ApiUserLogin(name, password));
		if (status == 0) {
			YunzhaiProApplication.getInstance().setLogin(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN);
		}
		return status;
	}

	/** Runs the main looper while background work goes on, until done holds (ten seconds at most). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		poll(done);
		assertTrue(done.getAsBoolean());
	}

	/** As await, without the check at the end, for callers that check with a message of their own. */
	public static void poll(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	private static void setStatic(Class<?> cls, String name, Object value) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

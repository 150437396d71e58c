/*
 * Base for the Robolectric tests. Before each test it starts the GatewayServer, stores p10001 as
 * the login and logs the IM in, drops the MessageEvent observers and deletes every IM
 * conversation. After each test it stops the gateway, then fails if any recorded request was not
 * HTTPS or any log line holds the patient's mobile number, and logs the IM out. Subclasses switch
 * accounts with login and let background work post back with waitFor.
 */
package com.cyvonor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.qcloud.presentation.event.MessageEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;

/** Starts the gateway stand-in, logs p10001 in as a login leaves it, empties the IM stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String LOGIN = "p10001";
	protected GatewayServer gateway;
	protected Application app;

	@Before
	public void startGateway() {
		gateway = GatewayServer.start();
		app = RuntimeEnvironment.getApplication();
		login(LOGIN);
		MessageEvent.getInstance().clear();
		// The IM manager is a singleton that outlives a test, so conversations left by the
		// previous test are removed here.
		for (TIMConversation c : TIMManagerExt.getInstance().getConversationList()) {
			TIMManagerExt.getInstance().deleteConversation(c.getType(), c.getPeer());
		}
	}

	@After
	public void stopGateway() {
		gateway.stop();
		for (GatewayServer.Call c : gateway.requests(null)) {
			assertTrue(c + " over plain HTTP", c.https);
		}
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			// String.valueOf keeps a null log message from throwing.
			assertFalse("patient record logged: " + log.msg, String.valueOf(log.msg).contains("13800010001"));
		}
		TIMManager.getInstance().logout(new TIMCallBack() {
			public void onError(int code, String desc) {}
			public void onSuccess() {}
		});
	}

	protected void login(String account) {
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("loginname", account).commit();
		TIMManager.getInstance().login(account);
	}

	/** Runs the main looper until the condition holds (worker threads get up to 5 s). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each idle, 20 ms apart; any exception it throws
		// propagates unchanged.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			Thread.sleep(20);
		}
	}
}

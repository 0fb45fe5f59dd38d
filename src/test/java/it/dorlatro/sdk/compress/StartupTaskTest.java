/*
 * Tests the startup tracking request against a loopback HttpServer. Before each test, the system
 * property dorlatro.track.url is pointed at that server and the static AppState and Session are
 * reset. The server records each request's query string, so tests can count requests and inspect
 * them. The tests that go through activities wait with TestSupport.idleUntil, because the requests
 * are sent from background work.
 */
package it.dorlatro.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.activity.LauncherActivity;
import jp.co.mitenex.voicesupplement.activity.MainActivity;
import jp.co.mitenex.voicesupplement.activity.SeriesSelectActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {
	private HttpServer server;
	/**
	 * The server handler adds entries on the server's own thread while the test thread reads them,
	 * so the list is synchronized.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile, so the server thread sees the code and body a test sets just before it triggers a
	 * request.
	 */
	private volatile int replyCode = 200;
	private volatile String reply;

	@Before
	public void startTrackingServer() throws Exception {
		// Port 0 lets the system pick a free port, and the URL is then built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(replyCode, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("dorlatro.track.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/track");
		// Static state would otherwise carry over from an earlier test into this one.
		AppState.status = null;
		Session.reset();
	}

	@After
	public void stopTrackingServer() {
		System.clearProperty("dorlatro.track.url");
		server.stop(0);
	}

	@Test
	public void aReadyStartStoresTheIdentifiersAndSendsEvents() {
		reply = "{\"status\":1,\"identifiers\":[\"uuid\"]}";
		Robolectric.buildActivity(LauncherActivity.class).setup();
		// The start request and one more must both arrive before the stored state is checked.
		TestSupport.idleUntil(() -> requests.size() == 2);
		assertTrue(Prefs.isReady());
		assertTrue(requests.get(0).contains("adtruth_js_collector_version=0.0"));
		// Each identifier is kept under its plain name, with its value encoded by KeyEncoder.
		assertEquals(KeyEncoder.encode("uuid"), AppState.identifiers.get("uuid"));

		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.idleUntil(() -> requests.size() == 3);
		// The third request is MainActivity's event 12880, and it carries the encoded uuid.
		assertTrue(requests.get(2).contains("event_id=12880"));
		assertTrue(requests.get(2).contains("uuid=" + KeyEncoder.encode("uuid")));
	}

	@Test
	public void aRefusedStartLeavesTrackingNotReadyAndDropsEvents() {
		// Two kinds of refusal are tried: HTTP 403 with status 1, and HTTP 200 with status 2.
		String[][] replies = { { "403", "{\"status\":1,\"identifiers\":[]}" }, { "200", "{\"status\":2,\"identifiers\":[]}" } };
		for (String[] refusal : replies) {
			replyCode = Integer.parseInt(refusal[0]);
			reply = refusal[1];
			// Clearing the list per round lets the count of 1 check each refusal on its own.
			requests.clear();
			new StartupTask().run();
			// Both tasks run synchronously on the test thread. Only the start request reaches the
			// server, because the event is dropped while tracking is not ready.
			new StartupTask(12880).run();
			assertFalse(Prefs.isReady());
			assertEquals(1, requests.size());
		}
	}

	@Test
	public void withNoTrackingUrlTheLauncherStillGoesOn() {
		System.clearProperty("dorlatro.track.url");
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The log line shows that the missing URL was reached and handled.
		TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("DorlaTro").stream()
				.anyMatch(log -> log.msg.equals("Failed to initialize request")));
		// Advances the main looper's clock by two seconds, so delayed work such as the launcher's
		// move to the next screen runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(SeriesSelectActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Prefs.isReady());
	}
}

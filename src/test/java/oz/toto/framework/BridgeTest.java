/*
 * Tests the bridge between a page and native code under Robolectric. Each test serves the bridge
 * app, calls init through TestSupport to get a runtime id, then sends commands as the page would.
 * It checks both the literal answers and the scripts sent back to the web view. Runtimes live in
 * OZTotoRuntime's static registry, so ids keep growing across tests unless a test resets it.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's runtime, bound objects and events through _toto_interface_. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	String domain;
	TestSupport.Listener listener = new TestSupport.Listener();
	OZTotoWebView view;

	@Before
	public void startApp() throws Exception {
		domain = TestSupport.serverUrl() + "/bridge";
		StartTest.serveApp("bridge", 1, "page");
		view = TestSupport.start(TestSupport.activity(), listener, domain, "", "");
	}

	@Test
	public void pageBindsAndCallsNativeObjects() {
		// init gives the runtime id the page uses in later calls; objects are then bound under it
		// with the ids given here.
		int rt = TestSupport.init(view, domain + "/app/index.html");
		TestSupport.bind(view, rt, "OZTotoDevice", 1);
		TestSupport.bind(view, rt, "OZTotoStorage", 2);

		// Answers are script literals: strings come back JSON-quoted, numbers bare, and data's
		// object wrapped in parentheses.
		assertEquals("\"Android\"", call(rt, "OZTotoDevice", 1, "getOSName", "[]"));
		assertEquals("35", call(rt, "OZTotoDevice", 1, "getOSVersion", "[]"));
		call(rt, "OZTotoStorage", 2, "put", "[\"c\", \"k\", \"say \\\"hi\\\"\"]");
		assertEquals("\"say \\\"hi\\\"\"", call(rt, "OZTotoStorage", 2, "get", "[\"c\", \"k\"]"));
		assertEquals("({\"category\":\"c\",\"key\":\"k\"})", call(rt, "OZTotoStorage", 2, "data", "[\"c\", \"k\"]"));
		assertEquals("[\"k\"]", call(rt, "OZTotoStorage", 2, "listKeys", "[\"c\"]"));
		// A missing key, an unknown method, an unknown object id and an unknown runtime all answer
		// undefined rather than failing.
		assertEquals("undefined", call(rt, "OZTotoStorage", 2, "get", "[\"c\", \"none\"]"));
		assertEquals("undefined", call(rt, "OZTotoDevice", 1, "noSuchMethod", "[]"));
		assertEquals("undefined", call(rt, "OZTotoDevice", 9, "getOSName", "[]"));
		assertEquals("undefined", call(rt + 100, "OZTotoDevice", 1, "getOSName", "[]"));
	}

	private String call(int rt, String className, int id, String name, String args) {
		return TestSupport.call(view, rt, className, id, name, args);
	}

	@Test
	public void initIsRefusedOutsideTheDomainAndOnAnotherScriptVersion() {
		// The first init names a location outside the served domain, the second the right domain
		// with version 1.0, and the third has no command; each is refused on its own.
		assertEquals("undefined", TestSupport.exec(view, 0, "init", "{\"location\": \"http://elsewhere.test/\", \"version\": \"2.0.0.3\"}"));
		assertEquals("undefined", TestSupport.exec(view, 0, "init", "{\"location\": \"" + domain + "/\", \"version\": \"1.0\"}"));
		assertEquals("undefined", TestSupport.exec(view, 0, "", "{}"));
		assertTrue(TestSupport.init(view, domain + "/") >= 0);
	}

	@Test
	public void nativeEventsReachThePageAndPageEventsReachNativeHandlers() throws Exception {
		int rt = TestSupport.init(view, domain + "/app/index.html");
		TestSupport.bind(view, rt, "OZTotoDevice", 1);
		OZTotoObject device = OZTotoRuntime.getRuntime(rt).getObject(1);

		List<Object> answers = new ArrayList<>();
		// A native event goes out as a script calling the page object's dispatchEvent with its
		// JSON escaped inside; the page's answer, fed back through TestSupport.answer, reaches the
		// callback.
		device.dispatchEvent("changed", new JSONObject("{\"a\": 1}"), answers::add);
		TestSupport.waitFor(() -> TestSupport.lastScript(view) != null);
		assertTrue(TestSupport.lastScript(view).contains("OZTotoFramework.__ref__[1].dispatchEvent('changed',{\\\"a\\\":1})"));
		TestSupport.answer(view, "{\"a\": 1, \"__eventName__\": \"changed\"}");
		assertEquals("changed", ((JSONObject) answers.get(0)).getString("__eventName__"));

		List<OZTotoEvent> events = new ArrayList<>();
		int handler = device.addEventListener("tap", event -> {
			events.add(event);
			return event.eventName.equals("tap") ? new JSONObject(java.util.Map.of("seen", true)) : null;
		});
		// Handler ids come from nextHandlerId, which starts above 99.
		assertTrue(handler >= 100);
		String event = "{\"handler\": " + handler + ", \"event\": {\"__eventName__\": \"tap\"}}";
		assertEquals("({\"seen\":true})", TestSupport.exec(view, rt, "event.callback", event));
		assertEquals("tap", events.get(0).eventName);

		TestSupport.exec(view, rt, "event.remove", "{\"handler\": " + handler + "}");
		// After event.remove, the answer is empty parentheses and the handler is not called again.
		assertEquals("()", TestSupport.exec(view, rt, "event.callback", event));
		assertEquals(1, events.size());
	}

	@Test
	public void pageLoadAndUnloadReachTheListenerAndRuntimesAreReleasedAfterTheNextPage() {
		int rt = TestSupport.init(view, domain + "/app/index.html");
		TestSupport.bind(view, rt, "OZTotoSpeach", 1);
		// pageLoaded reports the load to the listener and dispatches onPageLoaded to the page
		// through object 0.
		TestSupport.exec(view, rt, "pageLoaded", "{}");
		assertEquals("load " + domain + "/app/index.html", listener.events.get(0));
		assertTrue(TestSupport.lastScript(view).startsWith("OZTotoFramework.__ref__[0].dispatchEvent('onPageLoaded',{\"url\":"));

		TestSupport.exec(view, rt, "setLastEvent", "{\"event\": {\"result\": false}}");
		assertEquals("{\"event\":{\"result\":false}}", OZTotoRuntime.getRuntime(rt).getEventResult().toString());

		TestSupport.exec(view, rt, "pageUnload", "{}");
		assertEquals("unload " + domain + "/app/index.html", listener.events.get(1));
		// pageUnload reaches the listener but keeps the runtime, which is released once the next
		// page has finished loading.
		assertNotNull(OZTotoRuntime.getRuntime(rt));
		shadowOf(view.getWebView()).getWebViewClient().onPageFinished(view.getWebView(), domain + "/next.html");
		assertNull(OZTotoRuntime.getRuntime(rt));
	}

	@Test
	public void angularjsKeepsItsRootRuntime() throws Exception {
		// lastId and runtimes are reset by reflection, so this test's first init gets id 0
		// whatever earlier tests created.
		Field lastId = OZTotoRuntime.class.getDeclaredField("lastId");
		lastId.setAccessible(true);
		lastId.setInt(null, -1);
		Field runtimes = OZTotoRuntime.class.getDeclaredField("runtimes");
		runtimes.setAccessible(true);
		((HashMap) runtimes.get(null)).clear();
		((AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath())).framework = "angularjs";

		int root = TestSupport.init(view, domain + "/app/index.html");
		assertEquals(0, root);
		int child = TestSupport.init(view, domain + "/app/view.html");
		TestSupport.exec(view, root, "pageUnload", "{}");
		TestSupport.exec(view, child, "pageUnload", "{}");
		shadowOf(view.getWebView()).getWebViewClient().onPageFinished(view.getWebView(), domain + "/app/index.html");
		assertNotNull(OZTotoRuntime.getRuntime(root));
		assertNull(OZTotoRuntime.getRuntime(child));
	}

	@Test
	public void largePayloadsGoThroughData() throws Exception {
		int rt = TestSupport.init(view, domain + "/app/index.html");
		TestSupport.bind(view, rt, "OZTotoDevice", 1);
		OZTotoObject device = OZTotoRuntime.getRuntime(rt).getObject(1);
		StringBuilder big = new StringBuilder("{\"text\":\"");
		// Builds a JSON text of at least 614400 characters, which is sent through a data key
		// rather than inline.
		while (big.length() < 600 * 1024)
			big.append("0123456789");
		String payload = big.append("\"}").toString();

		device.dispatchEventBigSizeJson("big", payload, null, true);
		TestSupport.waitFor(() -> TestSupport.lastScript(view) != null);
		String script = TestSupport.lastScript(view);
		// The script fetches the payload with exec 'data' and the key; the key is cut out of the
		// script, and exec returns the full payload.
		assertTrue(script, script.contains("JSON.parse(_toto_interface_.exec(" + rt + ", 'data', '["));
		String key = script.replaceAll("(?s).*'data', '\\[(\\d+)\\]'.*", "$1");
		assertEquals(payload, TestSupport.exec(view, rt, "data", "[" + key + "]"));

		// A small payload with the last argument false is inlined into the dispatchEvent call.
		device.dispatchEventBigSizeJson("small", "{\"a\":1}", null, false);
		TestSupport.waitFor(() -> TestSupport.lastScript(view).contains("'small'"));
		assertEquals("OZTotoFramework.__ref__[1].dispatchEvent('small',{\"a\":1})", TestSupport.lastScript(view));
	}

	@Test
	public void asyncResultsReachThePageCallback() throws Exception {
		int rt = TestSupport.init(view, domain + "/app/index.html");
		OZTotoRuntime runtime = OZTotoRuntime.getRuntime(rt);
		assertSame(runtime.getFramework(), runtime.getObject(0));
		// A string result is JSON-quoted with its quotes escaped, while a JSONObject is written as
		// an object literal.
		runtime.getFramework().applyAsyncReturn("__callback__1", "it's \"done\"");
		TestSupport.waitFor(() -> TestSupport.lastScript(view) != null);
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"__callback__1\", \"it's \\\"done\\\"\");", TestSupport.lastScript(view));
		runtime.getFramework().applyAsyncReturn("__callback__2", new JSONObject("{\"a\":[1]}"));
		TestSupport.waitFor(() -> TestSupport.lastScript(view).contains("__callback__2"));
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"__callback__2\", {\"a\":[1]});", TestSupport.lastScript(view));
	}
}

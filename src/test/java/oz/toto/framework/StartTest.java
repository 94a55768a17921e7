/*
 * Checks how the web view picks and loads its start page. Paths in the served map on the local
 * server play the remote domain. Each run starts a fresh view and waits until it loads a URL or
 * reports a failure. Tests compare the loaded URL and read pages back through the web view
 * client's request interception. They also rerun on the same activity to see what the first run
 * left in the cache. Archive versions decide whether a cached archive is replaced, and a failed
 * download must not count as installed.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** OZTotoWebView.run() resolves the manifest from the bundled package, the cache or the remote domain. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Asks the view's WebViewClient what it would serve for the URL; a null response means the
	 * client leaves the request to the network, and the helper then returns null.
	 */
	static String served(OZTotoWebView view, String url) throws Exception {
		WebResourceResponse response = Shadows.shadowOf(view.getWebView()).getWebViewClient()
				.shouldInterceptRequest(view.getWebView(), url);
		return response == null ? null : new String(response.getData().readAllBytes());
	}

	/**
	 * Publishes a manifest whose online and offline home is app/index.html and whose only archive,
	 * app.zip, has the given version, plus that archive holding the page; calling it again
	 * overwrites both entries.
	 */
	static void serveApp(String name, int version, String page) throws Exception {
		TestSupport.served.put("/" + name + "/toto.manifest.js", ("{\"home\": {\"online\": \"app/index.html\", \"offline\": \"app/index.html\"},"
				+ " \"archives\": [{\"name\": \"app.zip\", \"version\": " + version + "}]}").getBytes());
		TestSupport.served.put("/" + name + "/app.zip", TestSupport.zip("app/index.html", page));
	}

	@Test
	public void remoteAppIsDownloadedAndItsStartPageLoaded() throws Exception {
		String domain = TestSupport.serverUrl() + "/remote";
		serveApp("remote", 1, "<html>hello</html>");
		TestSupport.Listener listener = new TestSupport.Listener();

		// With an empty path and the query a=1, the online home is loaded from the domain with the
		// query appended: domain/app/index.html?a=1.
		OZTotoWebView view = TestSupport.start(TestSupport.activity(), listener, domain, "", "a=1");

		assertNull(listener.error);
		assertEquals(domain + "/app/index.html?a=1", TestSupport.lastUrl(view));
		// The server has no /remote/app/index.html, so this body can only come from the unpacked
		// archive.
		assertEquals("<html>hello</html>", served(view, domain + "/app/index.html"));
	}

	@Test
	public void newerArchiveVersionReplacesTheCachedOneAndAnOlderOneDoesNot() throws Exception {
		String domain = TestSupport.serverUrl() + "/update";
		serveApp("update", 1, "v1");
		Activity activity = TestSupport.activity();
		TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");

		serveApp("update", 2, "v2");
		// Version 2 is newer than the cached 1, so the archive is fetched again and replaces the
		// v1 page.
		OZTotoWebView view = TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		assertEquals("v2", served(view, domain + "/app/index.html"));

		// Same version 2 with a different body: nothing is downloaded, and the cached v2 page is
		// still served.
		serveApp("update", 2, "v2 again");
		view = TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		assertEquals("v2", served(view, domain + "/app/index.html"));
	}

	@Test
	public void anArchiveThatFailsIsFetchedAgainNextTime() throws Exception {
		String domain = TestSupport.serverUrl() + "/retry";
		serveApp("retry", 1, "first");
		// The archive is missing on the first run, so its download fails; the second run must
		// fetch it again rather than treat version 1 as installed.
		TestSupport.served.remove("/retry/app.zip");
		Activity activity = TestSupport.activity();
		TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		serveApp("retry", 1, "first");
		OZTotoWebView view = TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		assertEquals("first", served(view, domain + "/app/index.html"));

		serveApp("retry", 2, "second");
		// Cutting the version 2 archive to its first 50 bytes makes it unreadable as a zip; as
		// with the missing file, the next run with an intact archive must still install it.
		byte[] truncated = Arrays.copyOf(TestSupport.served.get("/retry/app.zip"), 50);
		TestSupport.served.put("/retry/app.zip", truncated);
		TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		serveApp("retry", 2, "second");
		view = TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		assertEquals("second", served(view, domain + "/app/index.html"));
	}

	@Test
	public void bundledPackageLoadsItsOfflinePage() throws Exception {
		TestSupport.Listener listener = new TestSupport.Listener();

		// This host is not the local server; the page comes from the package bundled with the app,
		// its index.html is loaded, and the navigator stays hidden.
		OZTotoWebView view = TestSupport.start(TestSupport.activity(), listener, "http://bundled.test", "", "");

		assertNull(listener.error);
		assertEquals("http://bundled.test/index.html", TestSupport.lastUrl(view));
		assertEquals("<html>bundled</html>", served(view, "http://bundled.test/index.html"));
		assertFalse(view.isNavigatorVisible());
	}

	@Test
	public void cachedManifestIsUsedWhenTheServerIsGone() throws Exception {
		String domain = TestSupport.serverUrl() + "/cached";
		// A manifest with only an offline home; the first run caches it and its archive, and both
		// are then removed from the server.
		TestSupport.served.put("/cached/toto.manifest.js", "{\"home\": {\"offline\": \"page.html\"}, \"archives\": [{\"name\": \"web.zip\", \"version\": 1}]}".getBytes());
		TestSupport.served.put("/cached/web.zip", TestSupport.zip("page.html", "cached page"));
		Activity activity = TestSupport.activity();
		TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		TestSupport.served.remove("/cached/toto.manifest.js");
		TestSupport.served.remove("/cached/web.zip");

		// With the server gone, the cached manifest is used: the explicit path other.html plus q=2
		// decides the loaded URL, and page.html is still served from the cached archive.
		OZTotoWebView view = TestSupport.start(activity, new TestSupport.Listener(), domain, "other.html", "q=2");

		assertEquals(domain + "/other.html?q=2", TestSupport.lastUrl(view));
		assertEquals("cached page", served(view, domain + "/page.html"));
	}

	@Test
	public void missingManifestGivesTheDefaultOneWithoutNavigator() throws Exception {
		String domain = TestSupport.serverUrl() + "/nothing";
		TestSupport.Listener listener = new TestSupport.Listener();

		// Nothing is served under /nothing, so the manifest request gets 404; this is not reported
		// as an error, and the domain root loads with no navigator.
		OZTotoWebView view = TestSupport.start(TestSupport.activity(), listener, domain, "", "");

		assertNull(listener.error);
		assertEquals(domain + "/", TestSupport.lastUrl(view));
		assertFalse(view.isNavigatorVisible());
	}

	@Test
	public void failuresReachTheListenerWithTheirCodes() throws Exception {
		// An empty domain and a port with no listener both give 1001, a manifest that is not JSON
		// gives 1102, and a host without a bundled package gives 1101.
		assertEquals("1001", failure(""));
		assertEquals("1001", failure("http://127.0.0.1:1"));
		TestSupport.served.put("/broken/toto.manifest.js", "{not json".getBytes());
		assertEquals("1102", failure(TestSupport.serverUrl() + "/broken"));
		assertEquals("1101", failure("http://nomanifest.test"));
	}

	/**
	 * Starts on a fresh activity so no cache from earlier runs interferes; if the run succeeds
	 * instead of failing, reading errCode throws NullPointerException.
	 */
	private String failure(String domain) {
		TestSupport.Listener listener = new TestSupport.Listener();
		TestSupport.start(TestSupport.activity(), listener, domain, "", "");
		return listener.error.errCode;
	}
}

/*
 * Robolectric tests that drive an OZTotoWebView by calling its WebViewClient and WebChromeClient
 * callbacks directly, rather than loading real pages. They cover the framework script injected
 * when a page starts, the progress bar's scale, what URLs are served, tel: links, error reporting
 * and the navigator bar. Each test begins with a new view started against the test server's /web
 * domain. The listener records the errors and events the view passes out, and the tests read what
 * the view last loaded or scripted through TestSupport.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.js.OZTotoStorage;
import oz.toto.framework.util.TintButton;

/** Page resources and the navigator bar. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	/**
	 * Base URL of the served app; every page URL in the tests is built on it.
	 */
	String domain;
	Activity activity;
	/**
	 * JUnit makes a new test instance per test, so this listener starts each test with no error
	 * and no events.
	 */
	TestSupport.Listener listener = new TestSupport.Listener();
	OZTotoWebView view;
	/**
	 * The client the view registered on its WebView, read back through the Robolectric shadow.
	 */
	WebViewClient client;

	@Before
	public void startApp() throws Exception {
		domain = TestSupport.serverUrl() + "/web";
		// The app is served before the view starts, since start is given a domain on the same
		// server.
		StartTest.serveApp("web", 1, "page");
		activity = TestSupport.activity();
		view = TestSupport.start(activity, listener, domain, "", "");
		// Read only after start, which is where the view installs its client; the tests call its
		// callbacks by hand.
		client = shadowOf(view.getWebView()).getWebViewClient();
	}

	@Test
	public void pageStartInjectsTheFrameworkScriptAndTheProgressBarFollowsLoading() {
		client.onPageStarted(view.getWebView(), domain + "/app/index.html", null);
		// Only the prefix is checked: the script body follows as Base64 text that the page decodes
		// with atob and runs with eval.
		assertTrue(TestSupport.lastUrl(view).startsWith("javascript:console.log('try load oztotoframework.js...'); eval(window.atob('"));
		assertEquals(View.VISIBLE, view.progressBar.getVisibility());

		shadowOf(view.getWebView()).getWebChromeClient().onProgressChanged(view.getWebView(), 40);
		// Progress is scaled by 100, so 40 percent becomes 4000 and a finished page becomes 10000.
		assertEquals(4000, view.progressBar.getProgress());

		client.onPageFinished(view.getWebView(), domain + "/app/index.html");
		assertEquals(10000, view.progressBar.getProgress());
		// Once the page finishes, the bar stays full but is hidden.
		assertEquals(View.INVISIBLE, view.progressBar.getVisibility());
	}

	@Test
	public void frameworkScriptAndStorageFilesAreServed() throws Exception {
		// The framework script is served even with a query string on its URL.
		assertTrue(StartTest.served(view, domain + "/lib/oztotoframework.js?v=2").contains("_toto_interface_"));

		File stored = new File(OZTotoStorage.convertOZStoragePath("ozstorage://docs/note.txt"));
		// The docs folder may not exist yet, so the parent folders are created first.
		stored.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(stored)) {
			out.write("stored".getBytes());
		}
		assertEquals("stored", StartTest.served(view, "ozstorage://docs/note.txt"));
		// A page the served app does not have yields null.
		assertNull(StartTest.served(view, domain + "/missing.html"));
	}

	@Test
	public void telLinksOpenTheDialerAndMissingPagesReport2001() {
		// Returning true means the WebView does not load tel: itself; the view starts a dial
		// intent with the same URI instead.
		assertTrue(client.shouldOverrideUrlLoading(view.getWebView(), "tel:0101234"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0101234", dial.getDataString());

		// -2 is WebViewClient.ERROR_HOST_LOOKUP, and the listener does not receive it; -14,
		// ERROR_FILE_NOT_FOUND, is reported as "2001" with the failing URL.
		client.onReceivedError(view.getWebView(), -2, "host lookup", domain + "/a.html");
		assertNull(listener.error);
		client.onReceivedError(view.getWebView(), -14, "not found", domain + "/b.html");
		assertEquals("2001", listener.error.errCode);
		assertEquals(domain + "/b.html", listener.error.url);
	}

	/**
	 * The navigator's first child holds one container per button, each wrapping its TintButton as
	 * the first child. In these tests index 0 loads the home page, 1 goes back, 3 reloads and 4
	 * opens the menu.
	 */
	private TintButton button(int index) {
		ViewGroup holder = (ViewGroup) view.navigatorView.getChildAt(0);
		return (TintButton) ((ViewGroup) holder.getChildAt(index)).getChildAt(0);
	}

	@Test
	public void navigatorButtonsRunTheirActionsWithoutAPage() {
		// The navigator exists only after a page has finished loading.
		client.onPageFinished(view.getWebView(), domain + "/app/index.html");
		assertNotNull(view.navigatorView);
		assertEquals(44, button(0).getLayoutParams().width);

		button(3).performClick();
		// Button actions finish asynchronously, so each result is awaited rather than asserted
		// right after the click.
		TestSupport.waitFor(() -> TestSupport.lastUrl(view).equals("javascript:location.reload(true);"));
		button(4).performClick();
		TestSupport.waitFor(() -> listener.events.contains("menu"));
		button(0).performClick();
		TestSupport.waitFor(() -> TestSupport.lastUrl(view).equals(domain + "/app/index.html"));
		// With no listener set, menu() must still complete; idling the main looper runs its posted
		// work so that any failure shows up here.
		view.setTotoWebViewListener(null);
		view.menu();
		shadowOf(Looper.getMainLooper()).idle();

		// Hiding the menu button sets its container to GONE, not the button itself.
		view.setNavigatorMenuButtonVisible(false);
		TestSupport.waitFor(() -> ((View) button(4).getParent()).getVisibility() == View.GONE);
		view.setNavigatorVisibility(OZTotoWebView.NAVIGATOR_INVISIBLE);
		TestSupport.waitFor(() -> view.navigatorView.getVisibility() == View.GONE);
		view.setNavigatorVisibility(OZTotoWebView.NAVIGATOR_VISIBLE);
		TestSupport.waitFor(() -> view.navigatorView.getVisibility() == View.VISIBLE);
	}

	@Test
	public void pageNavigatorMayHandleTheAction() {
		// init hands back the value bind needs; binding OZTotoNavigator with id 1 lets the page
		// handle navigator actions.
		int rt = TestSupport.init(view, domain + "/app/index.html");
		TestSupport.bind(view, rt, "OZTotoNavigator", 1);
		// Back is only meaningful when the WebView reports history to go back to.
		shadowOf(view.getWebView()).setCanGoBack(true);
		client.onPageFinished(view.getWebView(), domain + "/app/index.html");

		// Clicking back first asks the page for the navigator's id. The answer "1" makes the view
		// dispatch an 'action' event to the object at __ref__[1].
		button(1).performClick();
		TestSupport.waitFor(() -> TestSupport.lastScript(view) != null);
		assertTrue(TestSupport.lastScript(view).contains("OZTotoFramework.navigator.__id__"));
		TestSupport.answer(view, "1");
		assertTrue(TestSupport.lastScript(view).contains("OZTotoFramework.__ref__[1].dispatchEvent('action'"));
		// Because the page answers handled: true, the view does not go back, and the last URL is
		// still index.html.
		TestSupport.answer(view, "{\"button\": \"back\", \"handled\": true}");
		assertEquals(domain + "/app/index.html", TestSupport.lastUrl(view));

		// Loading about:blank first makes the fallback load of the home page show up as a change.
		view.getWebView().loadUrl("about:blank");
		view.goHome();
		TestSupport.answer(view, "1");
		// handled: false makes the view load the home page itself.
		TestSupport.answer(view, "{\"button\": \"home\", \"handled\": false}");
		TestSupport.waitFor(() -> TestSupport.lastUrl(view).equals(domain + "/app/index.html"));

		view.menu();
		TestSupport.answer(view, "1");
		// The listener still receives the menu event even though the page reports it handled.
		TestSupport.answer(view, "{\"button\": \"menu\", \"handled\": true}");
		TestSupport.waitFor(() -> listener.events.contains("menu"));
	}
}

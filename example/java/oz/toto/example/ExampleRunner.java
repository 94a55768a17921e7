/*
 * Runs ExampleActivity under Robolectric and pumps the main looper until one of three things
 * happens: the web view loads a real page, a load failure is reported, or 30 seconds pass. If
 * nothing failed, it fires the page's start and finish callbacks by hand and prints whether the
 * navigator bar appeared.
 */
package oz.toto.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ExampleActivity under Robolectric against the domain in the system property "domain"
 * and prints what the web view loaded, or the failure its listener got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	@Test
	public void run() throws Exception {
		Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_DOMAIN, System.getProperty("domain"));
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		long end = System.currentTimeMillis() + 30000;
		String url = null;
		while (activity.failure == null && System.currentTimeMillis() < end) {
			// Idling runs the tasks the web view posted to the main thread, which is how loading
			// moves forward here.
			shadowOf(Looper.getMainLooper()).idle();
			url = shadowOf(activity.webView.getWebView()).getLastLoadedUrl();
			// A URL starting with javascript: is a script sent to the page rather than a page, so
			// the wait goes on.
			if (url != null && !url.startsWith("javascript:"))
				break;
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (activity.failure == null) {
			// The page's lifecycle, as the WebView reports it; the navigator bar is built when the
			// page finishes.
			android.webkit.WebViewClient client = shadowOf(activity.webView.getWebView()).getWebViewClient();
			// The shadow web view records loads without running them, so the client's callbacks
			// are invoked here with the URL found above.
			client.onPageStarted(activity.webView.getWebView(), url, null);
			client.onPageFinished(activity.webView.getWebView(), url);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("web view loaded: " + url);
			System.out.println("navigator bar shown: " + activity.webView.isNavigatorVisible());
		}
	}
}

package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void remoteAppIsDownloadedAndItsStartPageLoaded() throws Exception {
		String domain = TestSupport.serverUrl() + "/remote";
		TestSupport.served.put("/remote/toto.manifest.js", ("{\"home\": {\"online\": \"app/index.html\"},"
				+ " \"archives\": [{\"name\": \"app.zip\", \"version\": 1}]}").getBytes());
		TestSupport.served.put("/remote/app.zip", TestSupport.zip("app/index.html", "<html>hello</html>"));
		Activity activity = TestSupport.activity();
		TestSupport.Listener listener = new TestSupport.Listener();

		OZTotoWebView view = TestSupport.start(activity, listener, domain, "", "a=1");

		assertNull(listener.error);
		assertEquals(domain + "/app/index.html?a=1", TestSupport.lastUrl(view));
		WebResourceResponse response = Shadows.shadowOf(view.getWebView()).getWebViewClient()
				.shouldInterceptRequest(view.getWebView(), domain + "/app/index.html");
		assertEquals("<html>hello</html>", new String(response.getData().readAllBytes()));
	}
}

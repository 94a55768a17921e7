/*
 * Checks OZTotoWebViewHost, which places a native viewer's content in a slot positioned from
 * rectangles the page reports. It also checks the web view's download listener, key routing and
 * file chooser. A shadow web view reports a scale of 2, so every rectangle the page reports is
 * expected doubled in view pixels. Each test serves a one-page app and starts the web view on it.
 * It then drives the host through a recording client whose calls list shows which callbacks fired.
 */
package oz.toto.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import oz.main.OZStorage;
import oz.toto.framework.js.OZTotoStorage;

/** The web view host, downloads and the file chooser's result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTest.ZoomedWebView.class)
public class HostTest {
	/** A page shown at twice its size. */
	@Implements(WebView.class)
	public static class ZoomedWebView extends ShadowWebView {
		/**
		 * A fixed scale makes the layout arithmetic predictable: a reported 10,20,100,50 becomes
		 * 20,40,200,100.
		 */
		@Implementation
		protected float getScale() {
			return 2;
		}
	}

	String domain;
	Activity activity;
	OZTotoWebView view;
	OZTotoWebViewHost host;
	/**
	 * Names of the client callbacks as they arrive; tests look entries up with contains, not by
	 * position.
	 */
	List<String> calls = new ArrayList<>();

	IOZTotoWebViewHostClient client = new IOZTotoWebViewHostClient() {
		public void requestClose() {
			calls.add("close");
		}

		public void onWebViewHostDisconnected(OZTotoWebViewHost host) {
			calls.add("disconnected");
		}

		public void onBeforeUpdateLayout() {
			calls.add("before");
		}

		public void onAfterUpdateLayout() {
			calls.add("after");
		}

		public void onWebViewHostVisibleChanged(OZTotoWebViewHost host, boolean visible) {
			calls.add("visible " + visible);
		}
	};

	@Before
	public void startApp() throws Exception {
		domain = TestSupport.serverUrl() + "/host";
		StartTest.serveApp("host", 1, "page");
		activity = TestSupport.activity();
		view = TestSupport.start(activity, new TestSupport.Listener(), domain, "", "");
		host = view.getViewHost();
	}

	/**
	 * Feeds a rectangle in through the page interface off the main thread. index picks the slot,
	 * and force and bottom pass through unchanged. The lambda returns null only because offMain
	 * expects a result.
	 */
	private void pageReports(int index, int left, int top, int width, int height, boolean force, boolean bottom) {
		TestSupport.offMain(() -> {
			view._totoInterface.setDivContentRect(index, left, top, width, height, force, bottom);
			return null;
		});
	}

	@Test
	public void divTargetIsLaidOutFromTheRectThePageReports() {
		// Connecting with target=box asks for a div slot; the returned group is what a viewer
		// would fill.
		ViewGroup content = host.connect(client, "target=box");
		assertEquals("target=box", host.getTarget());
		// The viewer type is set directly so setVisible has a viewer kind to lay out for.
		host.getViewerContainer().viewerType = OZTotoWebViewHost.VIEW_TYPE_REPORT;
		host.setVisible(true);
		// a layout pass requested 200 ms after the view's size changed is still pending
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// After the delayed pass, the last script loaded into the page looks up the box element to
		// measure it.
		assertTrue(TestSupport.lastUrl(view).contains("document.getElementById('box')"));
		assertTrue(calls.contains("visible true"));

		pageReports(0, 10, 20, 100, 50, false, false);
		// Each reported value is doubled by the shadow's scale: width 100 becomes 200, height 50
		// becomes 100, left 10 becomes 20 and top 20 becomes 40.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) host.findViewSlot(0).hostLayout.getLayoutParams();
		assertEquals(200, params.width);
		assertEquals(100, params.height);
		assertEquals(20, params.leftMargin);
		assertEquals(40, params.topMargin);
		assertEquals(View.VISIBLE, host.findViewSlot(0).hostLayout.getVisibility());
		assertTrue(calls.contains("after"));
		// a page without the element: the forced pass reports clear, and the pass it re-issues is not forced
		pageReports(0, 0, 0, 0, 0, true, false);
		assertTrue(TestSupport.lastUrl(view).contains("document.getElementById('box')"));
		assertFalse(TestSupport.lastUrl(view).contains("setDivContentRect(0,0,0,0,0,true,false)"));

		// An unforced empty rectangle hides the slot instead of laying it out at zero size.
		pageReports(0, 0, 0, 0, 0, false, false);
		assertEquals(View.GONE, host.findViewSlot(0).hostLayout.getVisibility());

		// Hiding sets the content GONE; disconnect then detaches it and clears both the client and
		// the target.
		host.setVisible(false);
		assertEquals(View.GONE, content.getVisibility());
		assertFalse(host.isVisible());
		host.disconnect();
		assertTrue(calls.contains("disconnected"));
		assertNull(content.getParent());
		assertNull(host.getClient());
		assertNull(host.getTarget());
		// A leading question mark is dropped, so the stored target is the same as for target=box.
		host.connect(client, "?target=box");
		assertEquals("target=box", host.getTarget());
	}

	@Test
	public void bottomTargetSharesHeightAndBlankTargetFills() {
		// The bottom target places the content directly in the web layout, beside the web view,
		// not in a div slot.
		ViewGroup content = host.connect(client, "bottom");
		assertSame(view.getWebLayout(), content.getParent());
		host.getViewerContainer().viewerType = OZTotoWebViewHost.VIEW_TYPE_PDF;
		host.setVisible(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// For this target, the measuring script creates its own placeholder div when the page has
		// none.
		assertTrue(TestSupport.lastUrl(view).contains("if(document.getElementById('__oz__div__') == null)"));
		// The layout is 800 tall and the page reports top 250, which the scale of 2 makes 500. The
		// web view keeps 500, and the content gets the remaining 300.
		view.getWebLayout().layout(0, 0, 300, 800);
		pageReports(0, 0, 250, 0, 0, false, true);
		assertEquals(500, view.getWebView().getLayoutParams().height);
		assertEquals(300, content.getLayoutParams().height);

		// Connecting with _blank disconnects the current target first and shows the content full
		// screen, squeezing the web view to a height of 1.
		host.connect(client, "_blank");
		assertTrue(calls.contains("disconnected"));
		assertTrue(host.isShowFullScreen());
		assertEquals(1, view.getWebView().getLayoutParams().height);
		// Disconnecting returns the web view to filling its parent.
		host.disconnect();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getWebView().getLayoutParams().height);
	}

	@Test
	public void keyEventsReachAReportViewerInADivSlot() {
		ViewGroup content = host.connect(client, "target=box");
		List<Integer> keys = new ArrayList<>();
		View viewer = new View(activity);
		viewer.setFocusable(true);
		viewer.setOnKeyListener((v, keyCode, event) -> keys.add(keyCode));
		content.addView(viewer);
		host.getViewerContainer().viewerType = OZTotoWebViewHost.VIEW_TYPE_REPORT;
		// The report type and a non-null viewer object are both set, so the host sees a live
		// report viewer in the slot.
		host.getViewerContainer().viewer = new Object();
		host.setVisible(true);
		// The slot, the content and the viewer are each laid out at 100 by 100 before focus is
		// requested and the key is sent.
		host.findViewSlot(0).hostLayout.layout(0, 0, 100, 100);
		content.layout(0, 0, 100, 100);
		viewer.layout(0, 0, 100, 100);
		assertTrue(viewer.requestFocus());

		// The key is sent to the web view, and the test expects the host to hand it on to the
		// focused viewer in the slot.
		assertTrue(view.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(Integer.valueOf(KeyEvent.KEYCODE_A), keys.get(0));
	}

	@Test
	public void storageDownloadsAreCopiedUnderAFreeNameAndOthersEnqueued() throws Exception {
		// convertOZStoragePath maps the ozstorage URL to a local file, which is written with three
		// bytes so the download has something to copy.
		File stored = new File(OZTotoStorage.convertOZStoragePath("ozstorage://docs/report.pdf"));
		stored.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(stored)) {
			out.write("pdf".getBytes());
		}
		String downloads = OZStorage.getExternalStorageDirectoryPath(activity) + "/" + Environment.DIRECTORY_DOWNLOADS;
		android.webkit.DownloadListener listener = shadowOf(view.getWebView()).getDownloadListener();
		// The same file is downloaded twice. The second copy must not overwrite the first, so "
		// (1)" is inserted before the extension.
		listener.onDownloadStart("ozstorage://docs/report.pdf", "agent", "inline; filename=\"report.pdf\"", "application/pdf", 3);
		listener.onDownloadStart("ozstorage://docs/report.pdf", "agent", "inline; filename=\"report.pdf\"", "application/pdf", 3);
		assertEquals("pdf", new String(Files.readAllBytes(new File(downloads, "report.pdf").toPath())));
		assertEquals("pdf", new String(Files.readAllBytes(new File(downloads, "report (1).pdf").toPath())));

		// An HTTP URL is not copied; it becomes one DownloadManager request.
		listener.onDownloadStart(domain + "/file.zip", "agent", "inline; filename=\"file.zip\"", "application/zip", 10);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		// Request ids are not known here, so they are scanned from 0 until one is found. The count
		// check above guarantees a request exists, so the loop ends.
		DownloadManager.Request request = null;
		for (long id = 0; request == null; id++)
			request = shadowOf(manager).getRequest(id);
		assertEquals(Uri.parse(domain + "/file.zip"), shadowOf(request).getUri());
	}

	@Test
	public void fileChooserGetsTheChosenUriOrNull() {
		List<Uri[]> chosen = new ArrayList<>();
		WebChromeClient chrome = shadowOf(view.getWebView()).getWebChromeClient();
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[0]; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
		};
		// onShowFileChooser returns true and starts the params' intent for a result; that request
		// code is reused to deliver the answers.
		assertTrue(chrome.onShowFileChooser(view.getWebView(), chosen::add, params));
		int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;

		Uri file = Uri.parse("content://files/1");
		// The data URI of a RESULT_OK intent reaches the page's callback as a one-element array.
		view.onActivityResult(activity, request, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] { file }, chosen.get(0));

		// A second chooser makes the callback pending again; a cancelled result with no intent
		// answers null.
		chrome.onShowFileChooser(view.getWebView(), chosen::add, params);
		view.onActivityResult(activity, request, Activity.RESULT_CANCELED, null);
		assertNull(chosen.get(1));
	}
}

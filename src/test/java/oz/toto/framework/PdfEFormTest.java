/*
 * Checks OZPDFViewer and OZEFormComponent. These bridge objects put native views into the web view
 * host's slots or, for a window target, into a dialog. Tests bind an object and call createViewer
 * or create with a target. They then wait for the view to land in the slot that target picks, and
 * check its options, its callbacks to the page and its removal on Dispose. With true as the last
 * createViewer argument the error display shows; with false it stays hidden.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.js.OZEFormComponent;

/**
 * The PDF viewer and the e-form component. Robolectric has no PDF renderer, so
 * every PDF here fails to open and the viewer shows its error display.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfEFormTest {
	TestSupport.Page page;

	@Before
	public void startPage() throws Exception {
		page = new TestSupport.Page("pdf");
	}

	/**
	 * Creation is asynchronous, so this waits until the slot exists and holds exactly one child,
	 * the created view.
	 */
	private ViewGroup slotContent(int index) {
		TestSupport.waitFor(() -> page.view.getViewHost().findViewSlot(index) != null
				&& page.view.getViewHost().findViewSlot(index).contentView.getChildCount() == 1);
		return page.view.getViewHost().findViewSlot(index).contentView;
	}

	private static void tap(View view) {
		// A down and an up at the same point 10 ms apart make a tap; the 500 ms idle lets click
		// handling posted to the main looper run.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void pdfInAHostSlotTakesItsOptionsAndReportsClicks() {
		int pdf = page.bind("OZPDFViewer");
		page.call(pdf, "createViewer", "[\"v1\", \"bottom\", \"ozstorage://docs/missing.pdf\","
				+ " {\"backgroundColor\": \"#112233\", \"outlineStyle\": \"none\", \"allowZoom\": \"false\"}, true]");
		// The color #112233 is applied to the first child with full alpha added, 0xFF112233. The
		// second child, the error display, is visible because the nonexistent file cannot open.
		PdfView view = (PdfView) slotContent(0).getChildAt(0);
		assertEquals(0xFF112233, ((ColorDrawable) view.getChildAt(0).getBackground()).getColor());
		assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
		page.call(pdf, "setVisible", "[true]");
		// Visibility changes asynchronously, so isVisible is polled until it answers true.
		TestSupport.waitFor(() -> "true".equals(page.call(pdf, "isVisible", "[]")));

		tap(view);
		// A tap on the viewer sends the createViewer callback to the page.
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"OZPDFViewer.createViewer.callback\", {}, 2);", page.script("createViewer.callback"));

		page.call(pdf, "Dispose", "[]");
		// Dispose removes the view from its parent.
		TestSupport.waitFor(() -> view.getParent() == null);
	}

	@Test
	public void downloadedPdfGoesToATempFileThatIsCleanedAndWithoutCallbackNoErrorShows() throws Exception {
		TestSupport.served.put("/pdf/doc.pdf", "%PDF-1.4 not really".getBytes());
		int pdf = page.bind("OZPDFViewer");
		page.call(pdf, "createViewer", "[\"v1\", \"target=box\", \"" + page.domain + "/doc.pdf\", null, false]");
		PdfView view = (PdfView) slotContent(0).getChildAt(0);
		// An HTTP source is fetched from the server rather than read from storage.
		assertTrue(TestSupport.requests.contains("GET /pdf/doc.pdf"));
		assertEquals(View.GONE, view.getChildAt(1).getVisibility());
		// The fetched copy lives under ozpdfviewer_tmp in the cache and is gone after the failed
		// open, so the directory is empty.
		File[] temp = new File(page.activity.getCacheDir(), "ozpdfviewer_tmp").listFiles();
		assertEquals(0, temp.length);
	}

	@Test
	public void blankTargetOpensADialog() {
		int pdf = page.bind("OZPDFViewer");
		// The _self target opens the viewer in a dialog instead of a host slot, so the host gets
		// no client.
		page.call(pdf, "createViewer", "[\"v1\", \"_self\", \"ozstorage://docs/none.pdf\", null, true]");
		TestSupport.waitFor(() -> page.view.pdfDialog != null);
		assertNull(page.view.getViewHost().getClient());
		page.call(pdf, "setVisible", "[true]");
		TestSupport.waitFor(() -> page.view.pdfDialog.getContent().isShown());
		PdfView content = page.view.pdfDialog.getContent();

		page.call(pdf, "Dispose", "[]");
		// Dispose dismisses and clears the dialog, and its content is no longer shown.
		TestSupport.waitFor(() -> page.view.pdfDialog == null);
		assertFalse(content.isShown());
	}

	@Test
	public void eformComponentTakesItsSlotAndAnswersScripts() {
		int form = page.bind("OZEFormComponent");
		// target=sign is expected in slot 1; the component's view is a text view inside a layout,
		// showing the component name.
		page.call(form, "create", "[\"target=sign\", \"signpad\", null]");
		ViewGroup layout = (ViewGroup) slotContent(1).getChildAt(0);
		TextView component = (TextView) layout.getChildAt(0);
		assertEquals("signpad", component.getText().toString());
		page.call(form, "setVisible", "[true]");
		TestSupport.waitFor(() -> "true".equals(page.call(form, "isVisible", "[]")));

		// The clear script answers its callback with an empty string; openseal answers an object
		// naming the component and the script.
		page.call(form, "script", "[\"clear\", \"__callback__1\"]");
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"__callback__1\", \"\");", page.script("__callback__1"));
		page.call(form, "script", "[\"openseal\", \"__callback__2\"]");
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"__callback__2\", {\"name\":\"signpad\",\"script\":\"openseal\"});",
				page.script("__callback__2"));

		// After a global layout at 120 wide, the component takes the layout's width as its minimum
		// width.
		layout.layout(0, 0, 120, 80);
		((OZEFormComponent) page.object(form)).onGlobalLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(120, component.getMinimumWidth());
		// The width is set to 7 so the next check shows that the orientation change and the layout
		// after it bring it back to 120.
		component.setMinimumWidth(7);
		Configuration landscape = new Configuration(page.activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		layout.dispatchConfigurationChanged(landscape);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		layout.layout(0, 0, 120, 80);
		layout.getViewTreeObserver().dispatchOnGlobalLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(120, component.getMinimumWidth());

		// Dispose releases slot 1's client, and the component then reports that it is not visible.
		page.call(form, "Dispose", "[]");
		TestSupport.waitFor(() -> page.view.getViewHost().getClient(1) == null);
		assertEquals("false", page.call(form, "isVisible", "[]"));
	}

	@Test
	public void eformSlotFollowsTheTarget() {
		// The slot follows the target: none takes slot 2, and creating again with bottom moves to
		// slot 0.
		int form = page.bind("OZEFormComponent");
		page.call(form, "create", "[\"none\", \"a\", null]");
		slotContent(2);
		page.call(form, "create", "[\"bottom\", \"b\", null]");
		slotContent(0);
	}
}

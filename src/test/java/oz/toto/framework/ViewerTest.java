/*
 * Covers the report viewer object and the document object built on it. The viewer is created into
 * a slot of the web view's view host, page calls reach it, and its callbacks return to the page as
 * events. Each test starts a fresh page with the viewer bound, creates the viewer through the
 * bridge and waits until it exists. It then checks the scripts the page receives and the state of
 * the viewer and the host. Private fields are read by reflection to reach the listener objects the
 * viewer was given. Paging asks the page for a decision and blocks until setLastEvent answers;
 * with no answer, the change is allowed.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.api.OZReportCommandListener;
import oz.api.OZReportCustomUICheckListener;
import oz.toto.framework.js.OZViewer;

/** The report viewer, its document and its activity results. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	TestSupport.Page page;
	int viewer;

	@Before
	public void startPage() throws Exception {
		page = new TestSupport.Page("viewer");
		viewer = page.bind("OZViewer");
	}

	/**
	 * The target is the second argument and the report parameter the third; the viewer appears
	 * only after main-looper work, so the wait comes before the first slot's content view is read.
	 */
	private ViewGroup create(String target) {
		page.call(viewer, "createViewer", "[\"\", \"" + target + "\", \"connection.reportname=a.ozr\", \"\", \"\"]");
		TestSupport.waitFor(() -> ((OZViewer) page.object(viewer)).getReportViewer() != null);
		return page.view.getViewHost().findViewSlot(0).contentView;
	}

	/**
	 * Looks only at fields declared on the object's own class, so getDeclaredField throws
	 * NoSuchFieldException for one inherited from a superclass.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void reportViewerRunsInAHostSlotAndAnswersThePage() throws Exception {
		// An anonymous listener with no overrides; only its identity matters, proving it is handed
		// to the viewer created after it is set.
		OZReportCustomUICheckListener check = new OZReportCustomUICheckListener() {};
		OZTotoInterface.setOZReportCustomUICheckListener(page.view, check);
		ViewGroup content = create("bottom");
		OZViewer object = (OZViewer) page.object(viewer);
		assertEquals(1, content.getChildCount());
		assertSame(check, field(object.getReportViewer(), "customUICheckListener"));
		assertEquals("true", page.call(viewer, "isValid", "[]"));
		page.call(viewer, "setVisible", "[true]");
		// setVisible takes effect through the main looper, so isVisible is polled.
		TestSupport.waitFor(() -> "true".equals(page.call(viewer, "isVisible", "[]")));

		page.call(viewer, "CreateReport", "[\"reports/sales.ozr\", null]");
		// Creating a report sends a page bind event carrying document index 0 and page count 1 as
		// strings.
		assertEquals("OZTotoFramework.__ref__[" + viewer + "].dispatchEvent('OZPageBindCommand',{\"docindex\":\"0\",\"pagecount\":\"1\"})",
				page.script("OZPageBindCommand"));
		page.call(viewer, "GetInformation", "[\"title\", \"__callback__1\"]");
		// GetInformation answers through the named callback, with the slash escaped as JSON.
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"__callback__1\", \"reports\\/sales.ozr\");", page.script("__callback__1"));
		page.call(viewer, "ScriptEx", "[\"print\", \"\", \"\", \"__callback__2\"]");
		// ScriptEx answers 1 through its callback.
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"__callback__2\", 1);", page.script("__callback__2"));
		page.call(viewer, "ReBind", "[0, \"region\", \"north\", null, null]");
		page.call(viewer, "setHelpURL", "[\"http://help.test/\"]");
		page.call(viewer, "Script", "[\"zoom\"]");
		// Waits until the Script call has taken effect, then checks the region and the help URL
		// set by the earlier calls.
		TestSupport.waitFor(() -> "zoom".equals(object.getReportViewer().GetInformation("script")));
		assertEquals("north", object.getReportViewer().GetInformation("region"));
		assertEquals("http://help.test/", object.getReportViewer().GetInformation("helpurl"));

		// The activity result reaches the viewer with its request code, 7 here.
		page.view.onActivityResult(page.activity, 7, Activity.RESULT_OK, null);
		assertEquals("7", object.getReportViewer().GetInformation("activityresult"));

		// Dispose sends the close event, makes isValid false, empties the slot and clears the
		// host's client.
		page.call(viewer, "Dispose", "[]");
		assertEquals("OZTotoFramework.__ref__[" + viewer + "].dispatchEvent('OZTotoFramework.ozviewer.close')", page.script("ozviewer.close"));
		assertEquals("false", page.call(viewer, "isValid", "[]"));
		assertEquals(0, content.getChildCount());
		assertNull(page.view.getViewHost().getClient());
	}

	@Test
	public void viewerTakesBlankAndDivSlots() {
		// _blank shows the viewer full screen, while a target=... string names a div slot instead,
		// which becomes the only child of divLayout.
		create("_blank");
		assertTrue(page.view.getViewHost().isShowFullScreen());
		create("target=report");
		assertEquals("target=report", page.view.getViewHost().getTarget());
		assertFalse(page.view.getViewHost().isShowFullScreen());
		assertEquals(1, page.view.divLayout.getChildCount());
	}

	@Test
	public void viewerCallbacksBecomePageEvents() throws Exception {
		create("bottom");
		OZViewer object = (OZViewer) page.object(viewer);
		// The listener the viewer was given is an event bridge, used here to raise viewer
		// callbacks directly.
		ViewerEventBridge bridge = (ViewerEventBridge) field(object.getReportViewer(), "listener");

		bridge.OZUserEvent("p1", "p2", "p3", null);
		assertEquals("OZTotoFramework.__ref__[" + viewer + "].dispatchEvent('OZUserEvent',{\"param1\":\"p1\",\"param2\":\"p2\",\"param3\":\"p3\"})",
				page.script("OZUserEvent"));
		bridge.OZErrorCommand("1", "failed", "detail", "a.ozr");
		assertTrue(page.script("OZErrorCommand").contains("\"message\":\"failed\""));
		// Quotes and slashes, and then newlines and backslashes, must come out JSON-escaped in the
		// event script.
		bridge.OZExportMemoryStreamCallBack("a\"b/c");
		assertTrue(page.script("OZExportMemoryStreamCallBack").endsWith("('OZExportMemoryStreamCallBack',{\"outputdata\":\"a\\\"b\\/c\"})"));
		bridge.OZExportMemoryStreamCallBack("line1\nC:\\temp");
		assertTrue(page.script("line1").endsWith("{\"outputdata\":\"line1\\nC:\\\\temp\"})"));

		// Paging blocks its caller until the page answers, so it runs on its own thread.
		FutureTask<Boolean> paging = new FutureTask<>(() -> bridge.OZWillChangeIndex_Paging(2, 1));
		new Thread(paging).start();
		page.script("OZWillChangeIndex_Paging");
		// setLastEvent with a matching event name and result false is the page's answer, and the
		// waiting call then returns false.
		TestSupport.exec(page.view, page.runtime, "setLastEvent", "{\"event\": {\"__eventName__\": \"OZWillChangeIndex_Paging\", \"result\": false}}");
		TestSupport.waitFor(paging::isDone);
		assertFalse(paging.get());
	}

	@Test
	public void pagingIsAllowedWhenThePageDoesNotAnswer() throws Exception {
		create("bottom");
		// A separate bridge on the same viewer object; with no setLastEvent answer the call still
		// finishes and allows the change.
		ViewerEventBridge bridge = new ViewerEventBridge((OZViewer) page.object(viewer));
		FutureTask<Boolean> paging = new FutureTask<>(() -> bridge.OZWillChangeIndex_Paging(3, 2));
		new Thread(paging).start();
		TestSupport.waitFor(paging::isDone);
		assertTrue(paging.get());
	}

	@Test
	public void keyboardHidesTheNavigatorAndTextRecognitionGoesToTheApp() throws Exception {
		create("bottom");
		ViewerEventBridge bridge = new ViewerEventBridge((OZViewer) page.object(viewer));
		// Brings the navigator up to date before the keyboard events.
		page.view.updateNavigator();
		// keyboard true hides the navigator, and keyboard false shows it again.
		bridge.OZKeyboardEventCommand("keyboard", "true");
		assertFalse(page.view.isNavigatorVisible());
		assertEquals(View.GONE, page.view.navigatorView.getVisibility());
		bridge.OZKeyboardEventCommand("keyboard", "false");
		assertTrue(page.view.isNavigatorVisible());
		assertEquals(View.VISIBLE, page.view.navigatorView.getVisibility());

		// With no text recognizer listener set, the event answers an empty string; once one is
		// set, its answers pass straight through.
		assertEquals("", bridge.OZTextRecognizerEvent("text"));
		page.view.setTextRecognizerListener(new OZReportCommandListener() {
			@Override
			public String OZTextRecognizerEvent(String param) {
				return "recognized " + param;
			}

			@Override
			public boolean OZTextRecognizerShouldEvent(String eventName) {
				return true;
			}
		});
		assertEquals("recognized text", bridge.OZTextRecognizerEvent("text"));
		assertTrue(bridge.OZTextRecognizerShouldEvent("tap"));
		// Gesture cancel answers false, even with the listener set.
		assertFalse(bridge.OZGestureRecognizerShouldCancelEvent("tap"));
	}

	@Test
	public void documentCallsReachTheViewerAndGiveDefaultsOnceItIsGone() throws Exception {
		create("bottom");
		page.call(viewer, "CreateReport", "[\"title.ozr\", \"data\"]");
		int document = page.bind("OZViewerDocument");
		// __init__ ties the document to the viewer through the viewer's bridge id.
		page.call(document, "__init__", "[" + viewer + "]");

		assertEquals("true", page.call(document, "SetChartStyle", "[\"<chart/>\"]"));
		assertEquals("true", page.call(document, "SetGlobal", "[\"user\", \"kim\", null]"));
		assertEquals("\"kim\"", page.call(document, "GetGlobal", "[\"user\", null]"));
		// A missing global answers an empty string; the second argument, 1000 here, does not
		// change that.
		assertEquals("\"\"", page.call(document, "GetGlobal", "[\"none\", 1000]"));
		assertEquals("\"title.ozr\"", page.call(document, "GetTitle", "[]"));
		assertEquals("0.0", page.call(document, "GetPaperWidth", "[]"));
		// Ping succeeds against a served path and fails against a port with no listener, here
		// given 500 as its second argument.
		assertEquals("true", page.call(document, "PingOZServer", "[\"" + page.domain + "/toto.manifest.js\", null]"));
		assertEquals("false", page.call(document, "PingOZServer", "[\"http://127.0.0.1:1/\", 500]"));
		// TriggerExternalEvent returns an empty string and also sends it to the named callback.
		assertEquals("\"\"", page.call(document, "TriggerExternalEvent", "[\"refresh\", \"1\", null, null, \"__callback__3\"]"));
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"__callback__3\", \"\");", page.script("__callback__3"));
		// The remaining trigger calls answer only through their callbacks; each wait just confirms
		// that its callback arrives.
		page.call(document, "TriggerExternalEventByDocIndex", "[0, \"refresh\", null, null, null, \"__callback__4\"]");
		page.script("__callback__4");
		page.call(document, "TriggerLocationUpdated", "[\"37.5,127.0\", \"\", \"__callback__5\"]");
		page.script("__callback__5");
		page.call(document, "TriggerLocationUpdatedByDocIndex", "[0, \"37.5,127.0\", \"\", \"__callback__6\"]");
		page.script("__callback__6");

		page.call(viewer, "Dispose", "[]");
		// Waits until isValid reports false; from then on the document answers defaults, empty
		// strings and false.
		TestSupport.waitFor(() -> "false".equals(page.call(viewer, "isValid", "[]")));
		assertEquals("\"\"", page.call(document, "GetTitle", "[]"));
		assertEquals("false", page.call(document, "SetGlobal", "[\"user\", \"lee\", null]"));
		assertEquals("false", page.call(document, "SetChartStyle", "[\"<chart/>\"]"));
		assertEquals("false", page.call(document, "PingOZServer", "[\"" + page.domain + "/toto.manifest.js\", null]"));
	}
}

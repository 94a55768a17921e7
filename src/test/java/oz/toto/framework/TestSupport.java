/*
 * Gives the tests one local HTTP server, in-memory zip archives, a way to start the web view and
 * wait for it, and bridge calls made the way the page makes them. Bridge calls run on a separate
 * thread while the test thread keeps idling Robolectric's main looper; otherwise work posted to
 * the main thread would never run. Page ties these together. It serves an app, starts a view and
 * sends init to get the runtime id. It then hands out increasing object ids for bind and routes
 * later calls by those ids. All static state here, including the served map and the server, is
 * shared by every test in the run.
 */
package oz.toto.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

import oz.toto.framework.util.FrameworkUtil;

/** Shared helpers: a local HTTP server, zip archives, a started web view and bridge calls. */
public class TestSupport {
	/** Paths served by the local server; anything else answers 404. */
	public static final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Method and path of every request, added by the handler thread while it holds the list's
	 * lock; readers should take the same lock.
	 */
	public static final List<String> requests = new ArrayList<>();
	/**
	 * Created on first use and never stopped, so every test shares one server and port.
	 */
	private static HttpServer server;

	public static String serverUrl() throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port; the real one is read back from the server
			// address.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				synchronized (requests) {
					requests.add(exchange.getRequestMethod() + " " + path);
				}
				byte[] body = served.get(path);
				// A POST to a path also registered under echo: plus that path answers with the
				// request body instead of the stored bytes.
				if ("POST".equals(exchange.getRequestMethod()) && served.containsKey("echo:" + path)) {
					body = exchange.getRequestBody().readAllBytes();
				}
				// Paths under /slow/ wait a second before answering; an interrupt only cuts the
				// wait short.
				if (path.startsWith("/slow/")) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				// Missing paths answer 404 with a short body, so clients see a failed status
				// rather than an empty success.
				int status = body == null ? 404 : 200;
				body = body == null ? "not found".getBytes() : body;
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
				exchange.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Arguments alternate entry name and text, so zip("app/index.html", "page") makes one entry;
	 * an odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	public static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Runs the main looper until the condition holds, for up to 15 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// Under Robolectric, posted callbacks and UI updates run only when the main looper is
		// idled, so each round checks the condition, drains the looper and sleeps 10 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Fails the test with timed out once 15 seconds pass, instead of spinning forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final idle drains work posted during the round that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the call on another thread, as the web view's bridge does, while the main looper runs. */
	public static <T> T offMain(Callable<T> call) {
		// The callable runs on its own thread while this thread idles the main looper, so a call
		// that waits on main-thread work does not block forever.
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		waitFor(task::isDone);
		try {
			// Exceptions from the call come out as ExecutionException wrapped in RuntimeException.
			return task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String exec(OZTotoWebView view, int runtimeId, String category, String arg) {
		return offMain(() -> view._totoInterface.exec(runtimeId, category, arg));
	}

	/** The page's init, as oztotoframework.js sends it; answers the runtime id. */
	public static int init(OZTotoWebView view, String location) {
		// Runtime id 0 is used because no runtime exists before init; the answer text is the new
		// runtime's id.
		return Integer.parseInt(exec(view, 0, "init", "{\"location\": \"" + location + "\", \"version\": \"2.0.0.3\"}"));
	}

	public static void bind(OZTotoWebView view, int runtimeId, String className, int id) {
		exec(view, runtimeId, "bind", "{\"__class__\": \"" + className + "\", \"__id__\": " + id + "}");
	}

	/** A method call on a bound object, as the page's object makes it. */
	public static String call(OZTotoWebView view, int runtimeId, String className, int id, String name, String args) {
		// Builds the envelope by string concatenation: the class and method names go in unescaped,
		// and args must already be a JSON array.
		return exec(view, runtimeId, "call", "{\"__class__\": \"" + className + "\", \"__id__\": " + id
				+ ", \"__name__\": \"" + name + "\", \"__args__\": " + args + "}");
	}

	public static String lastScript(OZTotoWebView view) {
		return shadowOf(view.getWebView()).getLastEvaluatedJavascript();
	}

	/** Answers the last script evaluated with a callback, as the page does through completeEval. */
	public static void answer(OZTotoWebView view, String resultJson) {
		// Takes the runtime and callback ids from the first completeEval(runtime, callback, in the
		// last evaluated script and answers with the result wrapped as {"result": ...}; the
		// assertion fails when no such call is present.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("completeEval\\((\\d+), (\\d+),").matcher(lastScript(view));
		assertTrue(lastScript(view), m.find());
		int runtimeId = Integer.parseInt(m.group(1));
		int callbackId = Integer.parseInt(m.group(2));
		offMain(() -> {
			view._totoInterface.completeEval(runtimeId, callbackId, "{\"result\": " + resultJson + "}");
			return null;
		});
	}

	public static byte[] readAsset(Activity activity, String name) throws Exception {
		return activity.getAssets().open(name).readAllBytes();
	}

	public static Activity activity() {
		// Resets the framework base path and display settings before building the activity, so a
		// new activity does not pick up state from an earlier one; reusing an activity keeps it.
		FrameworkUtil.basePath = null;
		DisplayInfo.settings.clear();
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A started app whose page has called init and binds objects as oztotoframework.js does. */
	public static class Page {
		public final String domain;
		public final Activity activity;
		public final Listener listener = new Listener();
		public final OZTotoWebView view;
		public final int runtime;
		private int lastId = 0;

		/**
		 * Order matters: the app must be served before start fetches its manifest, and init can
		 * only come once the view has loaded the page.
		 */
		public Page(String name) throws Exception {
			domain = serverUrl() + "/" + name;
			StartTest.serveApp(name, 1, "page");
			activity = activity();
			view = start(activity, listener, domain, "", "");
			runtime = init(view, domain + "/app/index.html");
		}

		public int bind(String className) {
			// Ids start at 1 and grow with each bind on this page; the bridge gets the class name
			// together with the id that later calls use.
			TestSupport.bind(view, runtime, className, ++lastId);
			return lastId;
		}

		public OZTotoObject object(int id) {
			return OZTotoRuntime.getRuntime(runtime).getObject(id);
		}

		public String call(int id, String name, String args) {
			// The class name sent with each call comes from the Java object bound under the id, so
			// the id must have been bound first.
			return TestSupport.call(view, runtime, object(id).getClass().getSimpleName(), id, name, args);
		}

		/** Waits for the page script evaluated next that contains the text. */
		public String script(String text) {
			// Only the latest evaluated script is checked, so a match that is already the last
			// script returns at once, and a match replaced by a later script is not seen.
			waitFor(() -> lastScript(view) != null && lastScript(view).contains(text));
			return lastScript(view);
		}
	}

	/** Records what the web view reports to its listener. */
	public static class Listener implements OZTotoWebViewListener {
		/**
		 * Events in arrival order, each a kind word followed by the page URL or the error code.
		 */
		public final List<String> events = new ArrayList<>();
		/**
		 * Last load failure, null until one is reported; start checks it to stop waiting.
		 */
		public OZTotoError error;

		public void onPageLoad(OZTotoRuntime runtime) {
			events.add("load " + runtime.getPageURL());
		}

		public void onPageUnload(OZTotoRuntime runtime) {
			events.add("unload " + runtime.getPageURL());
		}

		public void onSelectedMenuButton() {
			events.add("menu");
		}

		public void onPageLoadFailure(OZTotoError err) {
			error = err;
			events.add("failure " + err.errCode);
		}
	}

	public static String lastUrl(OZTotoWebView view) {
		return shadowOf(view.getWebView()).getLastLoadedUrl();
	}

	/** Starts a web view on the domain and waits until it loads a page or reports a failure. */
	public static OZTotoWebView start(Activity activity, Listener listener, String domain, String path, String query) {
		OZTotoWebView view = new OZTotoWebView(activity);
		activity.setContentView(view);
		view.setTotoWebViewListener(listener);
		view.run(domain, path, query);
		// javascript: URLs are the bridge's own script evaluations, so only a real page load or a
		// failure ends the wait.
		waitFor(() -> listener.error != null || (lastUrl(view) != null && !lastUrl(view).startsWith("javascript:")));
		return view;
	}
}

/*
 * Keeps a process-wide registry of page runtimes under increasing ids. Each runtime owns the
 * native objects its page bound by id, with the framework object always at id 0. The page reaches
 * a runtime through getRuntime and an object through getObject. Native code talks back by building
 * scripts that eval runs in the web view. A runtime lives until release, which finalizes its
 * objects and drops it from the registry; the static methods and release share the class lock that
 * guards the registry.
 */
package oz.toto.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.js.OZTotoFramework;
import oz.toto.framework.js.OZTotoSpeach;
import oz.toto.framework.util.FrameworkUtil;

/**
 * One runtime per page that called init: it holds the page's bound objects, evaluates scripts in
 * the page and keeps the page's report of its last dispatched event.
 */
public class OZTotoRuntime {
	private static HashMap runtimes = new HashMap();
	/**
	 * Starts at -1 so the first runtime gets id 0.
	 */
	private static int lastId = -1;

	private int id;
	private OZTotoWebView webView;
	private String pageURL;
	private OZTotoFramework framework;
	private HashMap objects = new HashMap();
	public HashMap handlerObjectIds = new HashMap();
	/**
	 * Handler ids start at 100, because the first nextHandlerId call returns 99 + 1.
	 */
	private int lastHandlerId = 99;
	private JSONObject eventResult = null;

	private OZTotoRuntime(int id, OZTotoWebView webView, String location) {
		this.id = id;
		this.webView = webView;
		this.pageURL = location;
		framework = new OZTotoFramework();
		// The framework is bound in the constructor, before create registers the runtime, so any
		// runtime found through getRuntime already has object 0.
		bind(framework, 0);
	}

	static synchronized OZTotoRuntime create(OZTotoWebView webView, String location) {
		OZTotoRuntime rt = new OZTotoRuntime(++lastId, webView, location);
		runtimes.put(rt.id, rt);
		return rt;
	}

	public static synchronized OZTotoRuntime getRuntime(int id) {
		return (OZTotoRuntime) runtimes.get(id);
	}

	public int __id__() {
		return id;
	}

	public String getPageURL() {
		return pageURL;
	}

	public OZTotoWebView getWebView() {
		return webView;
	}

	public OZTotoFramework getFramework() {
		return framework;
	}

	public synchronized int nextHandlerId() {
		return ++lastHandlerId;
	}

	void bindObject(String className, int objectId) throws Exception {
		// The class is looked up by simple name in the oz.toto.framework.js package and built with
		// its no-argument constructor. A missing class, a failing constructor or a class that is
		// not an OZTotoObject throws to the caller.
		bind((OZTotoObject) Class.forName("oz.toto.framework.js." + className).newInstance(), objectId);
	}

	private void bind(OZTotoObject object, int objectId) {
		object.setRuntime(this);
		object.setId(objectId);
		// The runtime and id are set and __init__ runs before the object enters the map, so
		// getObject never returns an uninitialized object. An existing object under the same id is
		// replaced without __final__.
		object.__init__();
		synchronized (objects) {
			objects.put(objectId, object);
		}
	}

	public OZTotoObject getObject(int objectId) {
		synchronized (objects) {
			return (OZTotoObject) objects.get(objectId);
		}
	}

	public OZTotoObject getObjectInstance(String simpleClassName) {
		synchronized (objects) {
			// Returns the first object whose class has that simple name; when several match, which
			// one comes first follows HashMap iteration order.
			for (Iterator i = objects.values().iterator(); i.hasNext();) {
				OZTotoObject object = (OZTotoObject) i.next();
				if (object.getClass().getSimpleName().equals(simpleClassName))
					return object;
			}
		}
		return null;
	}

	public void eval(String script) {
		eval(script, null);
	}

	/**
	 * Runs the script in the page on the main thread. With a callback, the page answers the
	 * script's value through completeEval.
	 */
	public void eval(String script, IAsyncReturn callback) {
		// With a callback, the script is quoted into a JavaScript string, evaluated in the page
		// and wrapped as {result: value}. That is sent back with this runtime's id and the
		// callback's registered id. For runtime 0, callback id 5 and script 1+1, the page runs
		// _toto_interface_.completeEval(0, 5, JSON.stringify({result: eval("1+1")})).
		final String js = callback == null ? script
				: "_toto_interface_.completeEval(" + id + ", " + webView._totoInterface.registerCallback(callback)
						+ ", JSON.stringify({result: eval(" + JSONObject.quote(script) + ")}));";
		FrameworkUtil.postOrRun(webView, new Runnable() {
			public void run() {
				// The value evaluateJavascript reports is ignored; with a callback, the answer
				// arrives through completeEval instead.
				webView.getWebView().evaluateJavascript(js, null);
			}
		}, 0);
	}

	void setLastEvent(String json) {
		try {
			// Malformed JSON is only logged, and the previous result stays in place.
			setEventResult(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void setEventResult(JSONObject result) {
		eventResult = result;
	}

	public synchronized JSONObject getEventResult() {
		return eventResult;
	}

	public JSONObject invokeEventHandler(OZTotoObject target, int handlerId, OZTotoEvent event) {
		// A missing target, an unknown handler id and a handler that answers null all give null.
		if (target == null)
			return null;
		OZTotoEventHandler handler = target.getEventHandler(handlerId);
		return handler == null ? null : handler.onEvent(event);
	}

	public void release() {
		ArrayList list;
		// The objects are copied and cleared under the lock, and __final__ runs after the lock is
		// let go, so finalizers never run while the map is locked.
		synchronized (objects) {
			list = new ArrayList(objects.values());
			objects.clear();
		}
		for (Iterator i = list.iterator(); i.hasNext();) {
			((OZTotoObject) i.next()).__final__();
		}
		handlerObjectIds.clear();
		// This is the same lock the static synchronized methods use, so removal cannot interleave
		// with create or getRuntime.
		synchronized (OZTotoRuntime.class) {
			runtimes.remove(id);
		}
	}

	public static void speachDispose() {
		ArrayList list;
		// Takes a snapshot under the class lock, then locks each runtime's map on its own while
		// every OZTotoSpeach in it is stopped.
		synchronized (OZTotoRuntime.class) {
			list = new ArrayList(runtimes.values());
		}
		for (Iterator i = list.iterator(); i.hasNext();) {
			OZTotoRuntime rt = (OZTotoRuntime) i.next();
			synchronized (rt.objects) {
				for (Iterator j = rt.objects.values().iterator(); j.hasNext();) {
					Object object = j.next();
					if (object instanceof OZTotoSpeach)
						((OZTotoSpeach) object).stop();
				}
			}
		}
	}
}

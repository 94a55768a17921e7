/*
 * Serves as the JavaScript bridge for an OZTotoWebView. Page scripts call exec with a runtime id,
 * an opcode and a JSON argument, and exec routes page lifecycle opcodes, event callbacks,
 * large-data fetches and reflective method calls to OZTotoRuntime objects. Asynchronous
 * evaluations register an IAsyncReturn under a counter id, and the page answers later through
 * completeEval or completeGetObject, which remove and fire that callback. Runtimes queued by
 * pageUnload stay alive until releaseRuntimes runs. navigatorAction lets the page's navigator
 * object accept or veto a button action before performNavigation carries it out on the handler's
 * thread.
 */
package oz.toto.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.js.OZTotoNavigator;
import oz.toto.framework.util.FrameworkUtil;

public final class OZTotoInterface {
	/**
	 * OZTotoObject builds scripts that call _toto_interface_.exec by this same name, so the two
	 * must stay in step.
	 */
	static String interfaceName = "_toto_interface_";
	private OZTotoWebView webView = null;

	/**
	 * The listener lives in the web view's single untyped extra slot, so one listener per web
	 * view; the getter returns whatever was last stored there.
	 */
	public static Object getOZReportCustomUICheckListener(OZTotoWebView webView) {
		return webView.extra;
	}

	public static void setOZReportCustomUICheckListener(OZTotoWebView webView, Object l) {
		webView.extra = l;
	}

	/**
	 * Raw list of boxed runtime ids. exec's pageUnload adds to it, and releaseRuntimes drains it.
	 */
	public List runTimeReleaseList = new ArrayList();

	public OZTotoInterface(OZTotoWebView webView) {
		this.webView = webView;
	}

	/**
	 * Releases every queued runtime and then always clears the queue. Under an angularjs target,
	 * the web view's current runtime and root runtime 0 are kept, because exec's event lookups
	 * fall back to the root runtime's handler ids. Ids whose runtime no longer resolves are
	 * skipped.
	 */
	void releaseRuntimes() {
		OZTotoRuntime rootRt = OZTotoRuntime.getRuntime(0);
		AppManifest settings = (AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath());
		boolean isAngularTarget = FrameworkUtil.isTargetMatch(settings, "angularjs");

		for (Iterator i = runTimeReleaseList.iterator(); i.hasNext();) {
			Integer value = (Integer)i.next();

			OZTotoRuntime rt = OZTotoRuntime.getRuntime(value);
			boolean release = true;
			if (isAngularTarget) {
				if (webView.getRuntime() == rt) {
					release = false;
				} else if (rt == rootRt) {
					release = false;
				}
			}
			if (rt != null && release) {
				rt.release();
			}
		}
		runTimeReleaseList.clear();
	}

	private final AtomicInteger callbackIdCounter = new AtomicInteger();
	private final HashMap callbacks = new HashMap();

	/**
	 * Ids start at 1 and only grow. The raw map is keyed by autoboxed Integer, so completeEval's
	 * int lookup boxes to an equal key.
	 */
	int registerCallback(IAsyncReturn callback) {
		final int id = callbackIdCounter.addAndGet(1);
		callbacks.put(id, callback);
		return id;
	}

	/**
	 * Called by the page when an eval finishes. Removing the callback makes each id fire at most
	 * once, and an unknown or repeated id returns silently. "{}" or an empty result is passed on
	 * as the raw string. Otherwise the "result" member is handed on as text, so {"result":42}
	 * gives "42". A missing "result" key throws JSONException, which is logged, and the callback
	 * never fires.
	 */
	@JavascriptInterface
	public void completeEval(int runtimeId, int callbackId, String resultJson) {
		try {
			IAsyncReturn callback = (IAsyncReturn)callbacks.remove(callbackId);
			if (callback == null) {
				return;
			}

			if ("{}".equals(resultJson) || FrameworkUtil.isEmpty(resultJson)) {
				callback.onReturn(resultJson);
			} else {
				JSONObject jobj = new JSONObject(resultJson);
				Object resultObj = jobj.get("result");
				if (callback != null) {
					callback.onReturn(resultObj == null ? null : resultObj.toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Object lookups use their own counter and map, so the same number can be live in both this
	 * map and the callbacks map.
	 */
	private final AtomicInteger objectIdCounter = new AtomicInteger();
	private final HashMap objectCallbacks = new HashMap();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that built this
     * object; injectDivElement and performNavigation both run there.
     */
    private Handler handler = new Handler();

    int registerObjectCallback(IAsyncReturn callback) {
		final int id = objectIdCounter.addAndGet(1);
		objectCallbacks.put(id, callback);
		return id;
	}

	/**
	 * Expects text such as {"result":7} and delivers the OZTotoObject that runtime runtimeId holds
	 * under id 7, not a string. An empty objectId delivers null.
	 */
	@JavascriptInterface
	public void completeGetObject(int runtimeId, int callbackId, String objectId) {
		try {
			IAsyncReturn callback = (IAsyncReturn)objectCallbacks.remove(callbackId);

			if (FrameworkUtil.isEmpty(objectId)) {
				callback.onReturn(null);
			} else {
				JSONObject jobj = new JSONObject(objectId);
				int resultObjId = jobj.getInt("result");
				if (callback != null) {
					callback.onReturn(OZTotoRuntime.getRuntime(runtimeId).getObject(resultObjId));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns text that the page script uses as the call's value, with "undefined" meaning no
	 * value or failure; any Throwable also ends as "undefined". The order matters: init runs
	 * before the null-runtime check because init creates the runtime, the lifecycle and data
	 * opcodes come next, and only the remaining opcodes parse __class__ and __id__.
	 */
	@JavascriptInterface
	public String exec(int runtimeId, String category, String arg) {
		if (FrameworkUtil.isEmpty(category)) {
			return "undefined";
		}

		try {
			OZTotoRuntime runtime = OZTotoRuntime.getRuntime(runtimeId);
			OZTotoRuntime rootRt = OZTotoRuntime.getRuntime(0);
			// Stays false when there is no root runtime, so the angular fallbacks below only
			// dereference rootRt when it exists.
			boolean isAngularTarget = false;
			if (rootRt != null) {
				AppManifest settings = (AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath());
				isAngularTarget = FrameworkUtil.isTargetMatch(settings, "angularjs");
			}

			// arg looks like {"location":...,"version":...}. The page location must start with the
			// data path, and the script version must equal the engine version exactly; a version
			// mismatch shows an alert. On success exec returns the new runtime's id as text, which
			// the page then passes as runtimeId.
			if ("init".equals(category)) {
				JSONObject subJobj = new JSONObject(arg);
				String location = subJobj.getString("location");
				String version = subJobj.getString("version");
				String productVersion = webView.getProductVersion();
				if (productVersion == null)
					productVersion = "";
				String engineVersion = webView.getEngineVersion();
				if (engineVersion == null)
					engineVersion = "";

				System.out.println("OZTotoFramework Product Version : " + productVersion);

				if (FrameworkUtil.isEmpty(location) || FrameworkUtil.isEmpty(DisplayInfo.getDataPath()) || location.startsWith(DisplayInfo.getDataPath()) == false) {
					System.out.println("Not supported URL Error. Page URL is =" + location);
					return "undefined";
				} else if (FrameworkUtil.isEmpty(version) || engineVersion.equals(version) == false) {
					AlertDialog.Builder ad = new AlertDialog.Builder(webView.activity);
					ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					ad.setMessage("Script version and engine version is different.");
					ad.show();
					System.out.println("Not supported Version Error. Page Script version=" + version + ", original Engine Version = " + engineVersion);

					return "undefined";
				}

			if (OZTotoWebView.getDebugMode()) {
				if (!"setLastEvent".equals(category)) {
					System.out.println("runtimeId=" + runtimeId + ", opcode=" + category + ", args=" + arg);
				}
			}

				// about:blank never gets a runtime. Any other page gets one, a delayed div
				// injection, and becomes the web view's current runtime.
				if (!location.equalsIgnoreCase("about:blank")) {
					OZTotoRuntime newRuntime = OZTotoRuntime.create(webView, location);
					injectDivElement(newRuntime);
					webView.setRuntime(true, newRuntime);
					return String.valueOf(newRuntime.__id__());
				}
				return "undefined";
			} else if (runtime == null) {
				return "undefined";
			}

			if (OZTotoWebView.getDebugMode()) {
				if (!"setLastEvent".equals(category)) {
					System.out.println("runtimeId=" + runtimeId + ", opcode=" + category + ", args=" + arg);
				}
			}

			// Only queues the id for later release, then deactivates the runtime on the view and
			// notifies the listener.
			if ("pageUnload".equals(category)) {
				runTimeReleaseList.add(runtimeId);
				webView.setRuntime(false, runtime);
				if (webView.getOZTotoWebViewListener() != null) {
					webView.getOZTotoWebViewListener().onPageUnload(runtime);
				}
				return "";
			} else if ("pageLoaded".equals(category)) {
				if (webView.getOZTotoWebViewListener() != null) {
					webView.getOZTotoWebViewListener().onPageLoad(runtime);
				}

				// The framework object receives an onPageLoaded event whose data is {"url": page
				// URL}.
				JSONObject jobj = new JSONObject();
				jobj.put("url", runtime.getPageURL());
				runtime.getFramework().dispatchEvent("onPageLoaded", jobj);
				return "";
			} else if ("setLastEvent".equals(category)) {
				runtime.setLastEvent(arg);
				return "";
			} else if ("defineClass".equals(category)) {
				return "";
			}

			// arg looks like {"handler":h,"event":{"__eventName__":...}}. handlerObjectIds maps h
			// to the owning object's id and is filled by OZTotoObject.addEventListener. A result
			// object comes back wrapped in parentheses so the page evaluates it as an object
			// literal, a null result gives "()", and any failure returns the empty string.
			if ("event.callback".equals(category)) {
				String jsonResult = "";
				try {
					JSONObject jobj = new JSONObject(arg);
					int handle = jobj.getInt("handler");
					JSONObject eventObject = jobj.getJSONObject("event");
					if (eventObject != null) {
						String eventName = eventObject.getString("__eventName__");
						OZTotoEvent event = new OZTotoEvent();
						event.jsonObject = jobj;
						event.eventName = eventName;

						Integer targetId = (Integer) runtime.handlerObjectIds.get(handle);
						OZTotoObject targetObject = null;
						if (targetId != null) {
							targetObject = runtime.getObject(targetId);
						}
						if (targetObject == null && isAngularTarget) {
							// find angular context from root runtime.
							int checkId = (Integer) rootRt.handlerObjectIds.get(handle);
							targetObject = rootRt.getObject(checkId);
						}

						JSONObject resultObject = runtime.invokeEventHandler(targetObject, handle, event);
						if (resultObject != null) {
							jsonResult = resultObject.toString();
							jsonResult = "(" + jsonResult + ")";
						} else {
							jsonResult = "()";
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return jsonResult;
			} else if ("event.remove".equals(category)) {
				try {
					JSONObject jobj = new JSONObject(arg);
					int handle = jobj.getInt("handler");

					// Only handler ids of 100 or more are looked up; smaller ids are ignored. The
					// handler and its id mapping are removed only when the owning object is found,
					// errors are swallowed, and the reply is always empty.
					if (handle >= 100) {
						Integer targetId = (Integer) runtime.handlerObjectIds.get(handle);

						OZTotoObject object = null;
						if (targetId != null) {
							object = runtime.getObject(targetId);
						}
						if (object == null && isAngularTarget) {
							// find angular context from root runtime.
							int checkId = (Integer) rootRt.handlerObjectIds.get(handle);
							object = rootRt.getObject(checkId);
						}
						if (object != null)
						{
							object.removeEventListener(handle);
							runtime.handlerObjectIds.remove(handle);
						}
					}
				} catch (Exception e) {
				}

				return "";
			} else if ("data".equals(category)) {
				if (OZTotoWebView.getDebugMode())
					Log.d("TotoFramework", "try get data arg == " + arg);
				int dataId = runtime.getFramework().getLastDataKey();
				try {
					JSONArray jsonArray = new JSONArray(arg);
					dataId = jsonArray.getInt(0);
				} catch (Exception e) {
					Log.e("TotoFramework", "Fail get data key");
					e.printStackTrace();
				}
				String dataValue = runtime.getFramework().getData(dataId);
				if (OZTotoWebView.getDebugMode()) {
					if (dataValue != null) {
						Log.d("TotoFramework", "get data success length == " + dataValue.length());
					} else {
						Log.d("TotoFramework", "get data failed");
					}
				}

				return dataValue;
			}

			// The remaining opcodes need arg shaped like {"__class__":...,"__id__":n}; an empty
			// class name or a negative id yields "undefined".
			JSONObject jobj = new JSONObject(arg);
			String classname = jobj.getString("__class__");
			int objectId = jobj.getInt("__id__");

			if (FrameworkUtil.isEmpty(classname)) {
				System.out.println("classname[" + classname + "] is error.");
				return "undefined";
			}

			if (objectId < 0) {
				return "undefined";
			}

			// object bind.
			if ("bind".equals(category)) {
				runtime.bindObject(classname, objectId);
				return "";
			} else if ("call".equals(category)) {
				OZTotoObject targetObj = runtime.getObject(objectId);
				if (targetObj == null) {
					return "undefined";
				}

				String methodName = jobj.getString("__name__");
				Method foundMethod = findMethod(targetObj, methodName, jobj.getJSONArray("__args__").length());

				if (foundMethod != null) {
					Object[] args = buildMethodArgs(foundMethod, jobj);

					Object obj = foundMethod.invoke(targetObj, args);
					if (obj == null) {
						return "undefined";
					}
					if (obj instanceof CharSequence) {
						return JSONObject.quote(obj.toString());
					} else {
						Class clazz = obj.getClass();
						if (clazz.isArray()) {
							JSONArray array = new JSONArray();
							int length = Array.getLength(obj);
							for (int i = 0; i < length; i++) {
								array.put(i, Array.get(obj, i));
							}
							return array.toString();
						} else if (obj instanceof JSONObject) {
							return "(" + obj.toString() + ")";
						} else {
							return obj.toString();
						}
					}
				}
			}
			return "undefined";
		} catch (Throwable e) {
			e.printStackTrace();
			return "undefined";
		}
	}

	private Method findMethod(OZTotoObject targetObj, String methodName, int argCount) {
		Method[] methodList = targetObj.getClass().getDeclaredMethods();
		Method found = null;

		// Of overloads such as confirm(4) and confirm(5), the one taking the page's arguments wins,
		// then the one with the fewest parameters above them, then the first declared.
		for (Method m : methodList) {
			if (!m.getName().equals(methodName)) {
				continue;
			}
			int count = m.getParameterTypes().length;
			int foundCount = found == null ? 0 : found.getParameterTypes().length;
			// Trace with argCount 4 and overloads of 3, 5 and 6 parameters declared in that order:
			// 3 is taken first; 5 replaces it (3≠4, 5>4, 3<4); 6 is rejected (5 is not below 4 and
			// 6 is not below 5), so 5 wins. With overloads of 2 and then 3, neither exceeds 4, so
			// 2 stays.
			if (found == null || count == argCount || (foundCount != argCount && count > argCount
					&& (foundCount < argCount || count < foundCount))) {
				found = m;
			}
		}
		if (found != null) {
			return found;
		}

		// Reached only when no declared method has the name. It searches public methods, inherited
		// ones included, and returns the first one with the name that passes the class-string
		// comparison.
		methodList = targetObj.getClass().getMethods();
		for (Method m : methodList) {
			if (m.getName().equals(methodName)) {
				if (targetObj.getClass().toString()
					.equals(m.getClass().toString()) == false) {
					return m;
				}
			}
		}

		return null;
	}

	/**
	 * The array always has the method's parameter count. JSON null becomes Java null, missing
	 * trailing arguments are padded with null, and extra arguments are dropped. Values stay as
	 * org.json produced them (Integer, String, JSONObject and so on). A parameter type that cannot
	 * take them makes invoke throw, which exec turns into "undefined".
	 */
	private Object[] buildMethodArgs(Method foundMethod, JSONObject jobj)
			throws JSONException {
		JSONArray argsArray = jobj.getJSONArray("__args__");

		Object args[] = null;
		int parameterTypesLen = foundMethod.getParameterTypes().length;
		int length = argsArray.length();
		args = new Object[parameterTypesLen];

		if (parameterTypesLen == length) {
			for (int i = 0; i < parameterTypesLen; i++) {
				if (argsArray.get(i) == JSONObject.NULL) {
					args[i] = null;
				} else {
					args[i] = argsArray.get(i);
				}
			}
		} else if (parameterTypesLen > length) {
			for (int i = 0; i < parameterTypesLen; i++) {
				if (i < length) {
					if (argsArray.get(i) == JSONObject.NULL) {
						args[i] = null;
					} else {
						args[i] = argsArray.get(i);
					}
				} else
					args[i] = null;
			}
		} else {
			for (int i = 0; i < parameterTypesLen; i++) {
				if (argsArray.get(i) == JSONObject.NULL) {
					args[i] = null;
				} else {
					args[i] = argsArray.get(i);
				}
			}
		}

		return args;
	}

    /**
     * After 500 ms, loads a javascript: URL in the web view that appends a div with id __oz__div__
     * to the document body.
     */
    private void injectDivElement(final OZTotoRuntime aRt) {
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        String injectJs = "";
                        injectJs += "\tvar elemDiv = document.createElement('div');";
                        injectJs += " elemDiv.id = '__oz__div__';";
                        injectJs += " document.body.appendChild(elemDiv);";
                        webView.getWebView().loadUrl("javascript:" + injectJs);
                    }
                }
        , 500);
    }

	@JavascriptInterface
	public void setDivContentRect(int index, int left, int top, int width,
			int height, boolean force, boolean bottom) {
		// The page's rectangle and flags go unchanged to the view host's layout.
		webView.getViewHost().postRectLayout(index, left, top, width, height, force, bottom);
	}

	/**
	 * With an active runtime, the navigator's id is fetched by eval, and an "action" event with
	 * {"button":button,"handled":false} is dispatched to it. If the page marks it handled,
	 * navigation still happens only when the returned button is "menu", compared without regard to
	 * case; if unhandled, navigation happens. A non-numeric id or a missing navigator is logged
	 * and nothing navigates. Without an active runtime, navigation is immediate.
	 */
	public void navigatorAction(final String button, final String action) {
		if (webView.isRuntimeActive()) {
			final OZTotoRuntime rt = webView.getRuntime();
			final String getIdScript = "OZTotoFramework.navigator.__id__";

			rt.eval(getIdScript, new IAsyncReturn() {
				public void dispatchNavigatorAction(String idStr) {
					try {
						int id = Integer.parseInt(idStr);
						OZTotoNavigator navigator = (OZTotoNavigator)rt.getObject(id);
						if (navigator != null) {
							rt.setEventResult(null);

							final JSONObject navigatorJo = new JSONObject();
							navigatorJo.put("button", button);
							navigatorJo.put("handled", false);
							navigator.dispatchEvent("action", navigatorJo, new IAsyncReturn() {
		      			public void handleActionResult(JSONObject jobj) {
	      					try {
	      						String responseButtonName;
	      						boolean responseHandled = jobj.getBoolean("handled");
	      						if (responseHandled) {
													responseButtonName = jobj.getString("button");
		      						if (responseButtonName.equalsIgnoreCase("menu")) {
		      							performNavigation(action);
		      						}
	      						} else {
	      							performNavigation(action);
	      						}
	      					} catch (Exception e) {
	      						e.printStackTrace();
	      					}
		      			}
									public void onReturn(Object result) {
										handleActionResult((JSONObject)result);
									}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onReturn(Object result) {
					dispatchNavigatorAction((String)result);
				}
			});
		} else {
			performNavigation(action);
		}
	}

	/**
	 * "goHome" reloads through loadPage(false), "menu" notifies the listener, and any other action
	 * string is loaded as a URL. Posting to the handler moves these view calls off the JavaScript
	 * bridge threads that reach here.
	 */
	private void performNavigation(final String action) {
		handler.post(
			new Runnable() {
				public void run() {
				if ("goHome".equals(action)) {
					webView.loadPage(false);
				} else if ("menu".equals(action)) {
					if (webView.getOZTotoWebViewListener() != null)
						webView.getOZTotoWebViewListener().onSelectedMenuButton();
				} else {
					webView.getWebView().loadUrl(action);
				}
			}}
		);
	}
}

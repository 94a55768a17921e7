/*
 * Base class for Java objects mirrored into a page's OZTotoFramework.__ref__ table. Each one holds
 * its runtime and id, set through package-private setters, and builds script strings that its
 * runtime evaluates in the page. Listeners are kept in a map from handler id to
 * OZTotoEventHandler. addEventListener also records the handler-to-object link in the runtime's
 * handlerObjectIds, which OZTotoInterface.exec uses to route event.callback and event.remove back
 * here.
 */
package oz.toto.framework;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.util.FrameworkUtil;

public class OZTotoObject{
	private OZTotoRuntime runtime;
	private int id;
	/**
	 * Raw map keyed by the boxed handler id; __init__ and __final__ both empty it.
	 */
	private HashMap eventHandlers = new HashMap();

	final void setRuntime(OZTotoRuntime runtime){
		this.runtime = runtime;
	}

	public OZTotoRuntime __runtime__(){
		return this.runtime;
	}

	final void setId(int id){
		this.id = id;
	}

	public int __id__(){
		return this.id;
	}

	public void __init__(){
		this.eventHandlers.clear();
	}

	public void __final__(){
		this.eventHandlers.clear();
	}

	public void dispatchEvent(String event, JSONObject data, final IAsyncReturn callback){
		if(event == null) return;

		// For object 3 this builds OZTotoFramework.__ref__[3].dispatchEvent('click',{"x":1}), with
		// the event name placed between single quotes as given.
		String script = "OZTotoFramework.__ref__["+__id__()+"].dispatchEvent('"+event+"'"+
				(data == null ? "" : ","+data.toString())+
				")";

		// The callback receives the eval result parsed into a JSONObject, or an empty JSONObject
		// for an empty result. An unparsable result is logged and the callback is not called.
		__runtime__().eval(script, callback == null ? null : new IAsyncReturn(){
			public void handleResult(String arg){
				if(callback != null){
					JSONObject jobj = null;
					try{
						if(FrameworkUtil.isEmpty(arg)){
							callback.onReturn(new JSONObject());
						}else{
							jobj = new JSONObject(arg);
							callback.onReturn(jobj);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}

			public void onReturn(Object result) {
				handleResult((String)result);
			}
		});
	}

	/**
	 * data is JSON text inserted into the script. At 524288 characters or more it is stored with
	 * putData, and the script fetches it back through exec's 'data' opcode. For runtime 2, object
	 * 5 and key 9 the script is OZTotoFramework.__ref__[5].dispatchEvent('e',
	 * JSON.parse(_toto_interface_.exec(2, 'data', '[9]'))); without isJSONParse the page gets the
	 * string itself.
	 */
	public void dispatchEventBigSizeJson(String event, String data, final IAsyncReturn callback, boolean isJSONParse){
		if(event == null) return;

		String script;
		if(data != null && data.length() >= (1024 * 512)) {
			if (OZTotoWebView.getDebugMode()) {
				Log.d("TotoFramework", "runtime == " + this.__runtime__().__id__() + " data length == " + data.length());
			}
			int runtimeId = this.__runtime__().__id__();
			int dataKey = this.__runtime__().getFramework().putData(data);
			String getDataPart = "_toto_interface_.exec("+runtimeId+", 'data', '[" + dataKey + "]')";
			if (isJSONParse) {
				getDataPart = String.format("JSON.parse(%s)", getDataPart);
			}
			script = "OZTotoFramework.__ref__["+__id__()+"].dispatchEvent('"+event+"', "+ getDataPart +")";
		} else {
			script = "OZTotoFramework.__ref__["+__id__()+"].dispatchEvent('"+event+"'"+
					(data == null ? "" : ","+ data) +
					")";
		}
		__runtime__().eval(script, callback == null ? null : new IAsyncReturn(){
			public void handleResult(String arg){
				if(callback != null){
					JSONObject jobj = null;
					try{
						if(FrameworkUtil.isEmpty(arg)){
							callback.onReturn(new JSONObject());
						}else{
							jobj = new JSONObject(arg);
							callback.onReturn(jobj);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}

			public void onReturn(Object result) {
				handleResult((String)result);
			}
		});
	}

	public void dispatchEvent(String event, JSONObject data){
		dispatchEvent(event, data, null);
	}

	/**
	 * Returns -1 for an empty name. Both Java-side maps are filled right after the eval is issued,
	 * without waiting for it to complete.
	 */
	public int addEventListener(final String eventName, OZTotoEventHandler handler){
		if(FrameworkUtil.isEmpty(eventName)) return -1;
		final int handlerId = __runtime__().nextHandlerId();

		String script = "OZTotoFramework.__ref__["+__id__()+"].addEventListener('"+eventName+"', "+handlerId+");";
		__runtime__().eval(script, new IAsyncReturn(){
			public void handleResult(String result){
				if (OZTotoWebView.getDebugMode()) {
					System.out.println("Completed addEventListener,"+result + ", eventName=[" +eventName+ "], handlerId=" +handlerId);
				}
			}

			public void onReturn(Object result) {
				handleResult((String)result);
			}
		});
		eventHandlers.put(handlerId, handler);
		__runtime__().handlerObjectIds.put(handlerId, __id__());
		return handlerId;
	}

	/**
	 * Drops only the local entry; exec's event.remove also clears the runtime's handlerObjectIds
	 * mapping.
	 */
	public void removeEventListener(int id){
		eventHandlers.remove(id);
	}

	public OZTotoEventHandler getEventHandler(int id){
		return (OZTotoEventHandler)this.eventHandlers.get(id);
	}

	public void runOnUiThread(Runnable r){
		// A null Runnable is ignored; others run through the owning activity.
		if(r != null) __runtime__().getWebView().getActivity().runOnUiThread(r);
	}
}

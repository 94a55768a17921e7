/*
 * Stores string payloads under increasing keys for one-time pickup. It also turns native results
 * into a call to the page's __dispatchCallback__ script.
 */
package oz.toto.framework.js;

import java.util.HashMap;

import org.json.JSONObject;

import oz.toto.framework.OZTotoObject;

/**
 * The page's OZTotoFramework object (object id 0 of each runtime): it keeps large payloads for the
 * page's "data" requests and delivers asynchronous results to the page's callbacks.
 */
public class OZTotoFramework extends OZTotoObject {
	private HashMap dataMap = new HashMap();
	/**
	 * The first key handed out is 1.
	 */
	private int lastDataKey = 0;

	public synchronized int putData(String data) {
		dataMap.put(++lastDataKey, data);
		return lastDataKey;
	}

	public synchronized int getLastDataKey() {
		return lastDataKey;
	}

	/**
	 * Each payload is handed out once.
	 */
	public synchronized String getData(int key) {
		// A second request for the same key, or an unknown key, gives null.
		return (String) dataMap.remove(key);
	}

	public void applyAsyncReturn(String callbackId, Object value) {
		String literal;
		// null becomes the literal null, strings are JSON-quoted and anything else is written with
		// toString, so a JSONObject {"a":[1]} arrives as an object literal.
		if (value == null) {
			literal = "null";
		} else if (value instanceof String) {
			literal = JSONObject.quote((String) value);
		} else {
			literal = value.toString();
		}
		__runtime__().eval("OZTotoFramework.prototype.__dispatchCallback__(" + JSONObject.quote(callbackId) + ", " + literal + ");");
	}
}

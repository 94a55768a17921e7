/*
 * Plain holder of an event's name and JSON body, passed to native handlers.
 */
package oz.toto.framework;

import org.json.JSONObject;

/**
 * A page event handed to a native OZTotoEventHandler.
 */
public class OZTotoEvent {
	public String eventName;
	public JSONObject jsonObject;
}

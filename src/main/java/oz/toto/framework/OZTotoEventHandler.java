/*
 * Called from OZTotoRuntime.invokeEventHandler, which returns this method's result unchanged.
 */
package oz.toto.framework;

import org.json.JSONObject;

/**
 * A native listener of a page event; its answer is merged into the page's event.
 */
public interface OZTotoEventHandler {
	public JSONObject onEvent(OZTotoEvent event);
}

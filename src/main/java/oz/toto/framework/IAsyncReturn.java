/*
 * Callback that eval registers to get a script's value back from the page.
 */
package oz.toto.framework;

/**
 * Receives the result of an asynchronous script evaluation.
 */
public interface IAsyncReturn {
	public void onReturn(Object result);
}

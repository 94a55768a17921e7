/*
 * Callbacks through which a webview host reports close requests, disconnection, layout updates and
 * visibility changes.
 */
package oz.toto.framework;

public interface IOZTotoWebViewHostClient {
	public void requestClose();
	public void onWebViewHostDisconnected(OZTotoWebViewHost host);
	public void onBeforeUpdateLayout();
	public void onAfterUpdateLayout();
	public void onWebViewHostVisibleChanged(OZTotoWebViewHost host, boolean visible);
}

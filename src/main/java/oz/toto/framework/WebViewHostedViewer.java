/*
 * Lets a viewer keep its own web view host, falling back to the runtime web view's host when none
 * was set. The viewer uses that host to lay itself out or to close another viewer's container.
 */
package oz.toto.framework;

public abstract class WebViewHostedViewer extends OZTotoObject implements IOZTotoWebViewHostClient {
	private OZTotoWebViewHost webViewHost = null;
	private int webViewHostIndex = 0;
	
	public void setWebViewHost(OZTotoWebViewHost value) {
		webViewHost = value;
	}
	

	public OZTotoWebViewHost getMyHost() {
		return webViewHost;
	}
	
	
	public OZTotoWebViewHost getWebViewHost() {
		return getMyHost() != null ? getMyHost() : __runtime__().getWebView().getViewHost();
	}
	
	public void updateWebViewHostIndex(String value) {
		webViewHostIndex = getWebViewHostIndex(value);
	}
	public int getWebViewHostIndex() {
		return webViewHostIndex;
	}
	
	/**
	 * Returns 0 for every name, so updateWebViewHostIndex stores 0 unless a subclass overrides
	 * this.
	 */
	public int getWebViewHostIndex(String hostName) {return 0;}
	
	public void updateLayout() {
		if(__runtime__().getWebView() != null) {
			getWebViewHost().updateLayout(this, 0L);
		}
	}
	
	public void closeOtherViewer() {
		OZTotoWebViewHost webViewHost = __runtime__().getWebView().getViewHost();
		if (webViewHost != null && webViewHost.getClient() != this) {
			webViewHost.getViewerContainer(getWebViewHostIndex()).close();
		}
	}
}

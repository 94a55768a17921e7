/*
 * WebView that offers each key event first to report viewers hosted in its owner's view host. It
 * falls back to normal WebView handling only when none of them consumes the event. When the page
 * scrolls, it recomputes every hosted layout.
 */
package oz.toto.framework;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

public class KeyDispatchWebView extends WebView {
	private OZTotoWebView owner;
	public KeyDispatchWebView(OZTotoWebView owner,Context context) {
		super(context);
		this.owner=owner;
	}

	@Override
	public  boolean  dispatchKeyEvent(KeyEvent  event) {
		if(dispatchToHosts(1, event)) return true;
		return super.dispatchKeyEvent(event);
	}

	@Override
	public  boolean  dispatchKeyEventPreIme(KeyEvent  event) {
		if(dispatchToHosts(2, event)) return true;
		return super.dispatchKeyEventPreIme(event);
	}

	// mode 1: dispatchKeyEvent, mode 2: dispatchKeyEventPreIme
	private boolean dispatchToHosts(int mode, KeyEvent event){
		boolean ret = false;

		// Checks slots 0 to 2 only. A slot qualifies when it is visible, of TARGET_DIV type and
		// holds a non-null report viewer, and the first hosted layout that consumes the event ends
		// the search.
		for(int i=0;i<3;i++){
			OZTotoWebViewHost.HostSlot slot = owner.getViewHost().getSlot(i);
			if(slot == null) continue;
			if(slot.visible && slot.type == OZTotoWebViewHost.TARGET_DIV && slot.viewer != null && slot.viewer.viewerType == OZTotoWebViewHost.VIEW_TYPE_REPORT && slot.viewer.viewer != null){
				OZTotoWebViewHost.ViewSlot vslot = owner.getViewHost().findViewSlot(i);

				if(vslot != null){
					if(mode == 1) ret = vslot.hostLayout.dispatchKeyEvent(event);
					else if(mode == 2) ret = vslot.hostLayout.dispatchKeyEventPreIme(event);
				}

				if(ret) return ret;
			}
		}
		return ret;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if(owner != null && owner.getViewHost() != null) {
			// Hosted layouts are recomputed on every scroll, before the WebView's own scroll
			// handling runs.
			owner.getViewHost().updateLayoutAll(0);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

}

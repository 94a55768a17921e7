/*
 * Places a form component, created by name through EFormComponentManager, inside the web view
 * host's wrapper view and connects it to script calls. create runs on the UI thread: it disposes
 * any earlier component, builds the new one, puts a reusable LayoutView into the wrapper returned
 * by connect, binds event callbacks and records the component in the host's viewer container.
 * Layout is pushed to the component in steps. onBeforeUpdateLayout registers a global layout
 * listener, onGlobalLayout forwards non-empty sizes to UpdateLayoutHandler, and its message hands
 * the size to the component and then removes the listener. Script results go back through
 * applyAsyncReturn, except for "openseal", whose callback is stored and answered later by OnEvent.
 */
package oz.toto.framework.js;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import org.json.JSONObject;

import oz.client.shape.ui.EFormComponent;
import oz.client.shape.ui.EFormComponentManager;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.OZTotoWebViewHost;
import oz.toto.framework.WebViewHostedViewer;
import oz.toto.framework.util.EventBridge;
import oz.toto.framework.util.FrameworkUtil;

public class OZEFormComponent extends WebViewHostedViewer implements ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Current component; set and cleared only through attachComponent, so componentView always
	 * belongs to it.
	 */
	private EFormComponent formComponent;
	private View componentView;
	/**
	 * Container kept across create calls and re-parented each time, so the listener and handler
	 * always refer to the same view.
	 */
	private FrameLayout layoutView;
	private UpdateLayoutHandler updateHandler;
	/**
	 * Pending "openseal" callback name; empty or null means OnEvent has nothing to answer.
	 */
	public String mCurrentCallback;
	
	public OZEFormComponent() {
	}
	
	/**
	 * The handler is created here, before the UI-thread work, because the LayoutView and
	 * onGlobalLayout paths use it without a null check.
	 */
	public void create(final String target, final String name, final Object arg) {
		if(updateHandler == null) {
			updateHandler = new UpdateLayoutHandler();
		}
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The host index is updated from the target before disposing and connecting, so
				// both use the slot that belongs to this target.
				updateWebViewHostIndex(target);
				// Passing true also closes other viewers before the new component is built.
				eformCompDispose(true);
				
				//폼 컴포넌트 생성
				EFormComponent eformcomponent = EFormComponentManager.getEFormComponent(__runtime__().getWebView().getContext(), name, arg);
				
				if (eformcomponent != null) {
					setWebViewHost(__runtime__().getWebView().getViewHost());
					
					// A view can have only one parent, so a reused layoutView must be detached
					// before the wrapper adds it again.
					if(layoutView == null) {
						layoutView = new LayoutView(__runtime__().getWebView().getContext());
					} else {
						if(layoutView.getParent() != null) {
							((ViewGroup)layoutView.getParent()).removeView(layoutView);
						}
					}
					
					ViewGroup wrapperView = getMyHost().connect(OZEFormComponent.this, target, getWebViewHostIndex());
					// A transparent background is used when a target is given, white otherwise.
					wrapperView.setBackgroundColor(FrameworkUtil.hasTarget(target) ? Color.TRANSPARENT : Color.WHITE);
					wrapperView.addView(layoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					
					// 핸들러 바인드
					EventBridge.bindCallback(eformcomponent, OZEFormComponent.this);

					// attachComponent must run first, because it is what sets formComponent for
					// the next line.
					attachComponent(eformcomponent);
					// The size may still be zero here, since layoutView was only just added; the
					// real size reaches the component later through handleMessage.
					componentView = formComponent.getComponentView(layoutView.getWidth(), layoutView.getHeight());
					layoutView.addView(componentView);
					// Marks creation so the next handler message runs with no delay and pushes the
					// size even when it equals the last one.
					updateHandler.setIsCreate();
					updateLayout();
					
					if (OZTotoWebView.getDebugMode()) {
						System.out.println("OZEFormComp Create.");
					}
				}
			}
		});
	}

	/**
	 * Swaps in a new component, or clears it when given null, and registers a non-null component
	 * in the viewer container at this object's host index.
	 */
	private void attachComponent(EFormComponent eformcomponent) {
		
		if(formComponent != null) {
			if(OZTotoWebView.getDebugMode()){
				System.out.println("OZEFormComp Dispose.");
			}
		}
		
		// Passing the current component again keeps its view; a different one, or null, detaches
		// the old view and forgets it.
		if(formComponent != eformcomponent) {
			if(componentView != null && componentView.getParent() != null) {
				((ViewGroup)componentView.getParent()).removeView(componentView);
			}
			componentView = null;
			formComponent = eformcomponent ;
		}
		
		OZTotoWebViewHost viewHost = getWebViewHost();
		
		if(eformcomponent != null) {
			OZTotoWebViewHost.ViewerContainer container = viewHost.getViewerContainer(getWebViewHostIndex());
			container.viewer = eformcomponent;
			container.viewerType = OZTotoWebViewHost.VIEW_TYPE_EFORM_SIGNPAD;
			container.viewerObject = OZEFormComponent.this;
		}
	}
	
	/**
	 * If no component exists, the script is dropped and the callback is never answered.
	 */
	public void script(final String script, final String callback) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(formComponent == null) return ;
				String result = formComponent.script(script);
				
				// openseal의 결과는 OnEvent에서 콜백으로 전달
				if (script.equalsIgnoreCase("openseal")) {
					mCurrentCallback = callback;
				} else {
					__runtime__().getFramework().applyAsyncReturn(callback, result);
				}
			}
		});
	}

	public void setVisible(final boolean visible) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				OZTotoWebViewHost viewHost = getWebViewHost();
							
				if(viewHost == null) return ;
				
				if(OZTotoWebView.getDebugMode() && formComponent == null) {
					System.out.println("EFormComponent is null.");
				}
				
				if(viewHost != null) {
					viewHost.setVisible(visible, getWebViewHostIndex());
				}
			}
		});
	}

	/**
	 * Read on the calling thread; false whenever the component or host is missing.
	 */
	public boolean isVisible() {
		OZTotoWebViewHost viewHost = getWebViewHost();
					
		return (formComponent != null && viewHost != null)  ? viewHost.isVisible(getWebViewHostIndex()) : false;
	}
	
	/**
	 * Does nothing besides the optional closeOtherViewer when no component exists; otherwise it
	 * disposes, clears and detaches, then posts a navigator update to run after the current work
	 * on the web view's queue.
	 */
	public void eformCompDispose(boolean closeAllViewer) {
		
		if (closeAllViewer) this.closeOtherViewer();
		
		if(formComponent != null) {
			formComponent.dispose();
			this.attachComponent(null);
			
			if(layoutView != null && layoutView.getParent() != null) {
				ViewGroup parentContainer = (ViewGroup)layoutView.getParent();
				if(parentContainer != null) {
					parentContainer.removeView(layoutView);
				}
			}
			__runtime__().getWebView().post(new Runnable() {
				@Override
				public void run() {
					__runtime__().getWebView().updateNavigator();					
				}
			});
		}
	}
	
	/**
	 * Unlike requestClose, this also disconnects this object's slot from the host after disposing.
	 */
	public void Dispose() {
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				eformCompDispose(false);
				
				if(getMyHost() != null) {
					getMyHost().disconnect(getWebViewHostIndex());
				}
			}
		});
	}
	
	/**
	 * Skips teardown when no component was ever attached.
	 */
	@Override
	public void __final__() {
		if (formComponent != null) {
			Dispose();
		}
	}

	@Override
	public void onWebViewHostDisconnected(OZTotoWebViewHost host) {
		setWebViewHost(null);
	}

	@Override
	public void onWebViewHostVisibleChanged(OZTotoWebViewHost host, boolean visible) {
	}
	
	/**
	 * A given target maps to slot 1 and the "none" target to slot 2; any other value uses the base
	 * class's mapping.
	 */
	@Override
	public int getWebViewHostIndex(String target) {
		if (FrameworkUtil.hasTarget(target)) {
			return 1;
		} else if (FrameworkUtil.isNoneTarget(target)) {
			return 2;
		}
		
		return super.getWebViewHostIndex(target);
	}
	
	/**
	 * Runs synchronously on the caller's thread, keeps other viewers and leaves the host slot
	 * connected.
	 */
	@Override
	public void requestClose() {
		eformCompDispose(false);
	}
	
	@Override
	public void onBeforeUpdateLayout() {
		// The listener is registered again for each layout pass, because handleMessage removes it
		// after every update.
		if(layoutView != null){
			layoutView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}
	
	@Override
	public void onGlobalLayout() {
		// Passes with zero width or height are ignored, so the component never receives an empty
		// size.
		if(layoutView.getWidth() == 0 || layoutView.getHeight() == 0) {
			return ;
		}

		updateHandler.updateLayout();
	}
	
	@Override
	public void onAfterUpdateLayout() {
	}
	
	/**
	 * 폼 컴포넌트 이벤트 핸들러
	 */
	public void OnEvent(EFormComponent component, int event, Object param){
		if(null != mCurrentCallback && !mCurrentCallback.isEmpty()) {
    		__runtime__().getFramework().applyAsyncReturn(mCurrentCallback, (JSONObject)param);
    	}
		mCurrentCallback = "";
	}
	

	/**
	 * Container that reschedules the layout when the device orientation changes.
	 */
	private class LayoutView extends FrameLayout {
		public LayoutView(Context context) {
			super(context);
		}
		
		@Override
		protected void onConfigurationChanged(Configuration configuration) {
			super.onConfigurationChanged(configuration);
			
			// Marks the orientation change so the next message waits 300 ms and forces an update
			// even when the size seems unchanged.
			if(configuration.orientation != Configuration.ORIENTATION_UNDEFINED) {
				OZEFormComponent.this.updateLayout();
				updateHandler.setIsChangeOrientation();
			}
		}
	}
	
	/**
	 * Runs on the main looper, so handleMessage touches views on the UI thread whatever thread
	 * sends the message.
	 */
	public class UpdateLayoutHandler extends Handler {
		public static final int MESSAGE_UPDATE_LAYOUT = 1;
		
		private boolean isCreated;
		private boolean isOrientationChanged;
		private int lastWidth;
		private int lastHeight;
		
		public UpdateLayoutHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_LAYOUT:
				if (formComponent != null) {
					// The component is updated only on creation, rotation or a real size change;
					// for example a 1080x1920 view that becomes 1920x1080 differs from the stored
					// size and triggers one update.
					if(	isCreated || isOrientationChanged || lastWidth != layoutView.getWidth() || lastHeight != layoutView.getHeight() ) {
						
						lastWidth = layoutView.getWidth();
						lastHeight = layoutView.getHeight();
						
						formComponent.updateLayout(lastWidth, lastHeight);
					}
				}
				
				// The listener is removed after every message, even when no update was needed, so
				// layout changes stop flowing until onBeforeUpdateLayout registers it again.
				layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(OZEFormComponent.this);
				
				// Both flags are reset after a single message, so a forced update happens only
				// once per create or rotation.
				isCreated = false;
				isOrientationChanged = false;
				break;
			}
		}
		
		public void setIsCreate() {
			isCreated = true;
		}
		
		public void setIsChangeOrientation() {
			isOrientationChanged = true;
		}
		
		public void updateLayout() {
			removeMessages(MESSAGE_UPDATE_LAYOUT);
			// Any pending message is dropped first, so a burst of layout passes within the delay
			// yields one update; the delay is 0 on creation, 300 ms after rotation and 100 ms
			// otherwise, and the size is read again from layoutView when the message runs.
			sendMessageDelayed(obtainMessage(MESSAGE_UPDATE_LAYOUT, layoutView.getWidth(), layoutView.getHeight()), isCreated ? 0 : (isOrientationChanged ? 300 : 100));
		}
	}
}

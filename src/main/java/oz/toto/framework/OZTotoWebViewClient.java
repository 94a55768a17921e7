/*
 * Bridges the WebView's chrome events to OZTotoWebView: page progress moves its progress bar, and
 * a page's file chooser starts an activity. The host activity must pass that activity's result to
 * onActivityResult, which answers the WebView's pending callback.
 */
package oz.toto.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The web view's chrome client: it moves the progress bar with the page's progress and runs the
 * page's file chooser, whose result comes back through onActivityResult.
 */
public class OZTotoWebViewClient extends WebChromeClient {
	public static final int REQUEST_FILE_CHOOSER = 0x7070;

	private OZTotoWebView webView;
	private ValueCallback<Uri[]> filePathCallback = null;

	public OZTotoWebViewClient(OZTotoWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The bar's maximum is 10000, the page's progress 0 to 100.
		webView.progressBar.setProgress(newProgress * 100);
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
		// An earlier request still waiting is answered with null, so it is closed before the new
		// one replaces it.
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
		}
		filePathCallback = callback;
		try {
			webView.getActivity().startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
		} catch (ActivityNotFoundException e) {
			// Returning false tells the WebView that no chooser was shown, so no callback is kept.
			filePathCallback = null;
			return false;
		}
		return true;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no pending request, are ignored.
		if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
			return;
		}
		Uri[] result = null;
		// Several picks arrive as ClipData and a single pick as the data URI; a cancel or an empty
		// result passes null.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (data.getClipData() != null) {
				result = new Uri[data.getClipData().getItemCount()];
				for (int i = 0; i < result.length; i++) {
					result[i] = data.getClipData().getItemAt(i).getUri();
				}
			} else if (data.getData() != null) {
				result = new Uri[] { data.getData() };
			}
		}
		filePathCallback.onReceiveValue(result);
		// Cleared so the next chooser starts fresh.
		filePathCallback = null;
	}
}

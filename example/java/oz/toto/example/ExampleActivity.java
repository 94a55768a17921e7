/*
 * Shows an OZTotoWebView as the whole screen and starts it on the domain named in the launching
 * intent. As the web view's listener, it logs page loads, unloads and menu taps. It passes
 * activity results on to the web view and keeps the last load failure in a field that
 * ExampleRunner polls.
 */
package oz.toto.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import oz.toto.framework.OZTotoError;
import oz.toto.framework.OZTotoRuntime;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.OZTotoWebViewListener;

/**
 * An app that embeds OZTotoWebView and runs the domain given in its intent.
 */
public class ExampleActivity extends Activity implements OZTotoWebViewListener {
	public static final String EXTRA_DOMAIN = "domain";

	/**
	 * Package-visible so ExampleRunner can reach the inner WebView and read the failure.
	 */
	OZTotoWebView webView;
	OZTotoError failure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new OZTotoWebView(this);
		setContentView(webView);
		webView.setTotoWebViewListener(this);
		webView.run(getIntent().getStringExtra(EXTRA_DOMAIN));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The web view's file chooser is started for a result, so its answer must be passed on
		// here with the request code it used.
		webView.onActivityResult(this, requestCode, resultCode, data);
	}

	public void onPageLoad(OZTotoRuntime runtime) {
		System.out.println("page loaded: " + runtime.getPageURL());
	}

	public void onPageUnload(OZTotoRuntime runtime) {
		System.out.println("page unloaded: " + runtime.getPageURL());
	}

	public void onSelectedMenuButton() {
		System.out.println("menu selected");
	}

	public void onPageLoadFailure(OZTotoError err) {
		failure = err;
		System.out.println("load failure: " + err);
	}
}

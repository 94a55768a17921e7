/*
 * Checks the loading overlay that OZTotoIndicatorManager shows over the web view. Options are set
 * first, from JSON or an IndicatorOption, and start builds the overlay from them. stop, or a
 * delayed stop, hides it again. The manager is one shared instance, so each test sets its own
 * options before starting.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.OZTotoIndicatorManager.IndicatorOption;

/** The loading indicator overlay. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorTest {
	Activity activity;
	OZTotoWebView view;
	/**
	 * getInstance returns the shared manager, whose options carry over between calls until they
	 * are set again.
	 */
	OZTotoIndicatorManager manager = OZTotoIndicatorManager.getInstance();

	@Before
	public void startApp() throws Exception {
		StartTest.serveApp("indicator", 1, "page");
		activity = TestSupport.activity();
		view = TestSupport.start(activity, new TestSupport.Listener(), TestSupport.serverUrl() + "/indicator", "", "");
	}

	@Test
	public void jsonOptionsStyleTheOverlayAndOrientationIsLockedWhileShown() throws Exception {
		manager.setOption(new JSONObject("{\"backgroundColor\": \"#FF0000\", \"backgroundAlpha\": 150, \"text\": \"Wait\","
				+ " \"textColor\": \"#00FF00\", \"textSize\": 30, \"textAlignment\": \"top\"}"));
		manager.start(view);

		assertEquals(View.VISIBLE, view.indicatorLayout.getVisibility());
		// alpha 150 is clamped to 100 (per cent), (int) (100 * 2.55) = 254
		assertEquals(Color.argb(254, 255, 0, 0), ((ColorDrawable) view.indicatorLayout.getBackground()).getColor());
		assertEquals("Wait", view.indicatorText.getText().toString());
		assertEquals(Color.GREEN, view.indicatorText.getCurrentTextColor());
		// textAlignment top puts the text first in the container, ahead of the spinner.
		assertEquals(view.indicatorText, view.indicatorContainer.getChildAt(0));
		assertEquals(View.VISIBLE, view.indicatorProgress.getVisibility());
		// While the overlay is shown, the requested orientation is held at portrait; stop releases
		// it to unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		manager.stop();
		assertEquals(View.GONE, view.indicatorLayout.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void assetImageAndGifReplaceTheSpinner() {
		IndicatorOption option = new IndicatorOption();
		option.image = "res://totoresource/home.png";
		option.textAlignment = "bottom";
		manager.setOption(option);
		manager.startWithImageSize(view, 40, 30);
		assertEquals(View.GONE, view.indicatorProgress.getVisibility());
		assertEquals(View.VISIBLE, view.indicatorImage.getVisibility());
		assertNotNull(view.indicatorImage.getDrawable());
		assertEquals(40, view.indicatorImage.getLayoutParams().width);
		assertEquals(view.indicatorText, view.indicatorContainer.getChildAt(1));

		// A GIF asset is also shown in the image view instead of the spinner.
		option.image = "res://spinner.gif";
		manager.setOption(option);
		manager.start(view);
		assertEquals(View.VISIBLE, view.indicatorImage.getVisibility());
		assertNotNull(view.indicatorImage.getDrawable());
	}

	@Test
	public void downloadedImageIsShownOnceItArrives() throws Exception {
		// The server answers the indicator path with the bytes of a bundled asset image.
		TestSupport.served.put("/indicator/wait.png", TestSupport.readAsset(activity, "totoresource/menu.png"));
		IndicatorOption option = new IndicatorOption();
		option.image = TestSupport.serverUrl() + "/indicator/wait.png";
		manager.setOption(option);
		manager.start(view);
		// The network image is fetched in the background, so the overlay starts without a drawable
		// and gains one later.
		assertNull(view.indicatorImage.getDrawable());
		TestSupport.waitFor(() -> view.indicatorImage.getDrawable() != null);
	}

	@Test
	public void stopAfterDelayHidesLater() {
		manager.setOption(new IndicatorOption());
		manager.start(view);
		// With a 1000 ms delay the overlay is still visible after 500 ms and gone after 1100 ms in
		// total.
		manager.stopAfterDelay(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, view.indicatorLayout.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, view.indicatorLayout.getVisibility());
	}
}

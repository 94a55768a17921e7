/*
 * Drives the OZTotoDevice and OZTotoUtil bridge objects through a test page and checks what they
 * send back. Each test binds an object by name to get a handle. It then calls methods with a JSON
 * array of arguments and compares either the JSON-encoded result or the callback script the page
 * received. The dialog tests wait for the alert to appear before pressing a button through
 * Robolectric's shadow.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** OZTotoDevice and OZTotoUtil as a page calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
	/**
	 * A fresh page is created by startPage before every test, and every bridge call goes through
	 * it.
	 */
	TestSupport.Page page;

	@Before
	public void startPage() throws Exception {
		page = new TestSupport.Page("device");
	}

	@Test
	public void deviceValues() {
		// The ID is seeded before binding, and getUUID is expected to return it verbatim as a JSON
		// string.
		Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		int device = page.bind("OZTotoDevice");
		assertEquals("\"Android\"", page.call(device, "getOSName", "[]"));
		// The SDK level comes back as a bare number, while every string value below is quoted.
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), page.call(device, "getOSVersion", "[]"));
		assertEquals("\"" + Build.MODEL + "\"", page.call(device, "getModelName", "[]"));
		assertEquals("\"a1b2c3\"", page.call(device, "getUUID", "[]"));
		assertEquals("\"" + Build.MANUFACTURER + "\"", page.call(device, "getManufacturer", "[]"));
		assertEquals("\"" + Build.BRAND + "\"", page.call(device, "getBrand", "[]"));
	}

	/**
	 * Waits until a dialog exists before clicking, because the call only queues it; the
	 * DialogInterface constant picks the button to press.
	 */
	private void press(int button) {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void alertAndConfirmAnswerThePageWithTheButtonIndex() {
		int util = page.bind("OZTotoUtil");
		page.call(util, "alert", "[\"Saved\", \"Note\"]");
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button of a plain alert answers the page with result 0.
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"OZTotoUtil.alert.event\", {result : 0}, 4);", page.script("alert.event"));

		// Reset so the next wait sees only the dialog from the following call, not the one already
		// answered.
		ShadowAlertDialog.reset();
		page.call(util, "confirm", "[\"Delete?\", \"Files\", \"Yes\", \"No\"]");
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete?", shadowOf(dialog).getMessage());
		// The labels are swapped: the fourth argument, No, is on the positive button and the
		// third, Yes, on the negative one.
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// Pressing the positive button, labelled No, answers result 1; the negative button,
		// labelled Yes, answers 0 below.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"OZTotoUtil.confirm.event\", {result : 1}, 0);", page.script("confirm.event"));

		ShadowAlertDialog.reset();
		page.call(util, "confirm", "[\"Delete?\", \"Files\", \"Yes\", \"No\"]");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(page.script("confirm.event").contains("{result : 0}, 0"));

		ShadowAlertDialog.reset();
		// With only three arguments, the one remaining label is placed on the positive button.
		page.call(util, "confirm", "[\"Delete?\", \"Files\", \"Yes\"]");
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Yes", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void phoneNumberDialerAndMessageComposer() {
		TelephonyManager telephony = (TelephonyManager) page.activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("01012345678");
		int util = page.bind("OZTotoUtil");
		assertEquals("\"01012345678\"", page.call(util, "getPhoneNumber", "[]"));

		// The number is passed through unchanged in a tel: URI, and ACTION_DIAL only opens the
		// dialer.
		page.call(util, "callService", "[\"010-1234\"]");
		Intent dial = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-1234", dial.getDataString());

		// Recipients are split on commas and stripped of spaces, dashes and dots, and each is
		// followed by a semicolon: "+82 10-1234, 555.66" becomes "+82101234;55566;".
		page.call(util, "messageService", "[\"+82 10-1234, 555.66\", \"hello\"]");
		Intent sms = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("+82101234;55566;", sms.getStringExtra("address"));
		assertEquals("hello", sms.getStringExtra("sms_body"));

		// trace writes its argument to the log under the [Toto.TRACE] tag.
		page.call(util, "trace", "[\"traced\"]");
		assertEquals("traced", ShadowLog.getLogsForTag("[Toto.TRACE]").get(0).msg);
	}
}

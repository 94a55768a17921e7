/*
 * Gives scripts in the web view logging, native alert and confirm dialogs, and phone dial and
 * message intents. Dialog calls run alert → confirm → createDialogBuilder → showDialog, and
 * showDialog posts the dialog's creation to the web view. A button click or cancel reaches
 * AlertDialogButtonListener, and its dispatchCallback evaluates a script that reports the chosen
 * button index back to the page. Object arguments from scripts become text through
 * toTextOrDefault, so null and empty strings fall back to defaults.
 */
package oz.toto.framework.js;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.StringTokenizer;

import oz.toto.framework.OZTotoObject;

public class OZTotoUtil extends OZTotoObject
{
	/**
	 * Writes the given value to the trace log.
	 * 
	 * @param obj
	 */
	public void trace(Object obj)
	{
		final String TAG = "[Toto.TRACE]";
		// Null or empty input is logged as a single space.
		Log.i(TAG, toTextOrDefault(obj, " "));
	}

	/**
	 * Returns the text of obj, or null when obj is null or an empty string.
	 * 
	 * @param obj
	 * @return
	 */
	private String toText(Object obj)
	{
		return toTextOrDefault(obj, null);
	}

	/**
	 * Returns the text of obj, or def when obj is null or an empty string.
	 * 
	 * @param obj
	 * @return
	 */
	private String toTextOrDefault(Object obj, String def)
	{
		// Example: null or "" yields def, the Integer 5 yields "5", and a non-empty String is
		// returned as it is.
		if (obj != null)
		{
			if (obj instanceof String)
			{
				if (!((String) obj).isEmpty())
				{
					def = (String) obj;
				}
			}
			else
			{
				def = String.valueOf(obj);
			}
		}

		return def;
	}

	private AlertDialog.Builder createDialogBuilder(Object msg, Object title)
	{
		String strMessage = toTextOrDefault(msg, "");
		String strTitle = toTextOrDefault(title, "");

		// Devices below ICE_CREAM_SANDWICH get Theme_Dialog and newer ones get
		// Theme_Holo_Light_Dialog, applied by wrapping the web view's context.
		int themeId = isLegacyAndroid() 
							? android.R.style.Theme_Dialog
							: android.R.style.Theme_Holo_Light_Dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getContext(), themeId));

		builder.setTitle(strTitle);
		builder.setMessage(strMessage);

		return builder;
	}

	private void showDialog(final AlertDialog.Builder builder)
	{
		if (builder != null)
		{
			// Posting to the web view means create() and show() run from its queue, whatever
			// thread confirm was called on.
			__runtime__().getWebView().post(new Runnable()
			{
				@Override
				public void run()
				{
					Dialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
		}
	}

	public void alert(Object msg, Object title)
	{
		confirm(msg, title, null, null, false);
	}

	private boolean isLegacyAndroid()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Each instance carries the index its button reports. The platform's which value is ignored,
	 * and a cancel reports the same index as a click.
	 */
	private class AlertDialogButtonListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
	{
		private boolean isConfirm;
		private int buttonIndex;

		public AlertDialogButtonListener(boolean isConfirm, int buttonIndex)
		{
			super();
			this.isConfirm = isConfirm;
			this.buttonIndex = buttonIndex;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			dispatchCallback(isConfirm, buttonIndex);
		}

		public void onCancel(DialogInterface dialog)
		{
			this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		}
	}

	private void dispatchCallback(boolean isConfirm, int buttonIndex)
	{
		// Example: a confirm that reports index 1 evaluates
		// __dispatchCallback__("OZTotoUtil.confirm.event", {result : 1}, 0); an alert uses the
		// alert path and 4 as the last argument.
		String templateScript = "OZTotoFramework.prototype.__dispatchCallback__(\"%s\", {result : %d}, %d);";

		String callbackPath = isConfirm ? "OZTotoUtil.confirm.event" : "OZTotoUtil.alert.event";
		String script = String.format(templateScript, callbackPath, buttonIndex, 
														isConfirm 
															? 0 
															: 4);

		__runtime__().eval(script);
	}

	public void confirm(Object msg, Object title, Object btnPositive, Object btnNegative)
	{
		confirm(msg, title, btnPositive, btnNegative, true);
	}
	
	public void confirm(Object msg, Object title, Object btnPositive, Object btnNegative, boolean isConfirm)
	{
		// The positive label defaults to the platform's OK string. The negative button exists only
		// when btnNegative gives non-empty text, so alert, which passes nulls, always shows a
		// single button.
		String idPositive = toTextOrDefault(btnPositive, 
						__runtime__().getWebView().getResources()
								.getString(android.R.string.ok));
		String idBtnNegative = toText(btnNegative);
		
		boolean hasNegative = idBtnNegative != null && !"".equals(idBtnNegative);

		if (isLegacyAndroid())
		{
			// On legacy devices the positive button reports 0 and the negative button reports 1.
			// Without a negative button, cancelling also reports 0.
			AlertDialogButtonListener listener = new AlertDialogButtonListener(isConfirm, 0);
			
			AlertDialog.Builder builder = createDialogBuilder(msg, title);
			builder.setPositiveButton(idPositive, listener);

			if (hasNegative)
			{
				builder.setNegativeButton(idBtnNegative, new AlertDialogButtonListener(isConfirm, 1));
				// With two buttons the dialog cannot be cancelled, so the page always receives one
				// of the two explicit indexes.
				builder.setCancelable(false);
			}
			else
			{
				builder.setOnCancelListener(listener);
			}

			showDialog(builder);
		}
		else
		{
			// With a negative button, the positive and negative labels and indexes are swapped
			int buttonIndex = 0;
			String positiveText = idPositive;
			
			// This keeps the index tied to the label. The btnPositive label reports 0 and the
			// btnNegative label reports 1 on both paths, even though the buttons sit in swapped
			// slots here.
			if (hasNegative)
			{
				buttonIndex = 1;
				positiveText = idBtnNegative;
			}

			AlertDialogButtonListener listener = 
					new AlertDialogButtonListener(isConfirm, buttonIndex);
			AlertDialog.Builder builder = createDialogBuilder(msg, title);
			builder.setPositiveButton(positiveText, listener);

			if (hasNegative)
			{
				builder.setNegativeButton(idPositive, new AlertDialogButtonListener(isConfirm, 0));
				builder.setCancelable(false);
			}
			else
			{
				builder.setOnCancelListener(listener);
			}

			showDialog(builder);
		}
	}
	
	private Context getContext()
	{
		return __runtime__().getWebView().getContext();
	}
	
	public String getPhoneNumber()
	{
		TelephonyManager tm = (TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String res = tm.getLine1Number();
		// A null line number from TelephonyManager is returned as an empty string.
		res = res == null ? "" : res;
		return res;
	}
	
	public void callService(Object phoneNumber)
	{
		String text = toTextOrDefault(phoneNumber, "");
		// ACTION_DIAL opens the dialer prefilled with the text; it does not place the call itself.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + text));
		getContext().startActivity(intent);
	}
	
	public void messageService(Object phoneNumbers, Object body)
	{
		String numbers = toTextOrDefault(phoneNumbers, "");
		String msg = toTextOrDefault(body, "");
		if (!numbers.isEmpty())
		{
			// Example: "+1 (555) 123, 456-7" becomes "+1555123;4567;". Each token loses every
			// non-digit, a '+' is put back only when it is the token's first character, and each
			// number ends with ';'.
			StringTokenizer tokens = new StringTokenizer(numbers, ",");
			StringBuilder builder = new StringBuilder();
			while (tokens.hasMoreTokens())
			{
				String num = tokens.nextToken();
				boolean hasPrefix = num.startsWith("+");
				num = num.replaceAll("[^0-9]", "");
				if (hasPrefix)
				{
					builder.append("+");
				}
				builder.append(num);
				builder.append(";");
			}
			numbers = builder.toString();
		}
		
        // When no numbers were given, the address extra is an empty string and only the body is
        // filled.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("address", numbers);
        intent.putExtra("sms_body", msg);
        intent.setType("vnd.android-dir/mms-sms");
        getContext().startActivity(intent);
	}
}

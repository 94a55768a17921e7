/*
 * Stand-in for the report-viewer SDK's storage helper: the external storage path and image
 * decoding that this project calls.
 */
package oz.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.InputStream;

public class OZStorage {
	public static String getExternalStorageDirectoryPath(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static Drawable getDrawable(InputStream input) {
		return new BitmapDrawable(BitmapFactory.decodeStream(input));
	}
}

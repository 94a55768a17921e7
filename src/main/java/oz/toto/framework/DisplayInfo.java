/*
 * Holds display values in static fields for the whole process: defaults of 160 dpi, density 1 and
 * a 100 by 100 screen stay in place until updateDisplayMetrics overwrites them from the activity's
 * default display.
 */
package oz.toto.framework;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

public class DisplayInfo {
	public static HashMap registry = new HashMap();
	public static HashMap settings = new HashMap();

	static String rootPath = null;
	static String dataPath = null;
	
	static public String getDataPath() { return dataPath; }
	
	public static Activity activity = null;
	protected static int densityDpi = 160;
	public static float density = 1;
	protected static int screenWidth = 100;
	protected static int screenHeight = 100;
	
	static void updateDisplayMetrics(Activity activity) {
		Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		densityDpi = metrics.densityDpi;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// density takes scaledDensity, which also includes the user's font scale, so it can differ
		// from densityDpi / 160.
		density = metrics.scaledDensity;
	}
}

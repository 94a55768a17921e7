/*
 * Holds one shared set of loading-indicator settings and a byte cache for indicator images.
 * Settings arrive either as a JSONObject or as an IndicatorOption and are stored as a private
 * copy. start hands a fresh clone to the given OZTotoWebView's showIndicator and remembers that
 * view, so stop and stopAfterDelay hide the indicator on the view last started. The image cache
 * lives in the singleton and is read and filled through getCachedImage and putCachedImage.
 */
package oz.toto.framework;

import android.graphics.Color;

import java.util.HashMap;

import org.json.JSONObject;

public class OZTotoIndicatorManager {
	private IndicatorOption option = new IndicatorOption();
	private OZTotoWebView webView;
	/**
	 * Maps an image url to its raw bytes; no member of this class removes entries, so they last as
	 * long as the singleton.
	 */
	private HashMap imageCache;
	
	public final static String ATTR_BACKGROUND_COLOR	= "backgroundColor";
	public final static String ATTR_BACKGROUND_ALPHA	= "backgroundAlpha";
	public final static String ATTR_TEXT_COLOR			= "textColor";
	public final static String ATTR_TEXT_SIZE				= "textSize";
	public final static String ATTR_TEXT_ALIGNMENT		= "textAlignment";
	public final static String ATTR_TEXT						= "text";
	public final static String ATTR_IMAGE					= "image";
	public final static String ALIGN_TOP					= "top";
	public final static String ALIGN_BOTTOM				= "bottom";
	
	private static OZTotoIndicatorManager instance;
	
	private OZTotoIndicatorManager(){
		imageCache = new HashMap();
	}
	
	public static synchronized OZTotoIndicatorManager getInstance() {
		if(instance==null){
			instance = new OZTotoIndicatorManager();
		}
		return instance;	 
	}
	
	/**
	 * Copies the fields so later changes to the caller's object do not alter the stored settings.
	 */
	public void setOption(IndicatorOption option){
		this.option = new IndicatorOption();
		this.option.set(option);
	}
	
	/**
	 * Null, or any type other than JSONObject or IndicatorOption, is ignored and the current
	 * settings stay.
	 */
	public void setOption(Object option){
		if(option != null){
			if(option instanceof JSONObject){
				applyJsonOption((JSONObject) option);
			}
			else if(option instanceof IndicatorOption){
				setOption((IndicatorOption) option);
			}
		}
	}
	
	private void applyJsonOption(JSONObject json){
		// Starts from defaults, so keys absent from the JSON reset to their default values rather
		// than keeping earlier settings. A key that fails to parse is logged and likewise left at
		// its default.
		option = new IndicatorOption();
		if(json.has(ATTR_BACKGROUND_COLOR)){
			try{
				// The alpha byte is forced to opaque, e.g. "#80FF0000" becomes 0xFFFF0000, so
				// transparency comes only from backgroundAlpha.
				option.backgroundColor = 0xff000000 | Color.parseColor(json.getString(ATTR_BACKGROUND_COLOR));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(json.has(ATTR_BACKGROUND_ALPHA)){
			try{
				// Clamped to 0..100, e.g. 150 becomes 100 and -3 becomes 0.
				option.backgroundAlpha = Math.min(100, Math.max(0, json.getInt(ATTR_BACKGROUND_ALPHA)));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(json.has(ATTR_TEXT_COLOR)){
			try{
				option.textColor = 0xff000000 | Color.parseColor(json.getString(ATTR_TEXT_COLOR));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(json.has(ATTR_TEXT_SIZE)){
			try{
				option.textSize = json.getInt(ATTR_TEXT_SIZE);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(json.has(ATTR_TEXT_ALIGNMENT)){
			try{
				option.textAlignment = json.getString(ATTR_TEXT_ALIGNMENT);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(json.has(ATTR_TEXT)){
			try{
				option.text = json.getString(ATTR_TEXT);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(json.has(ATTR_IMAGE)){
			try{
				option.image = json.getString(ATTR_IMAGE);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void start(OZTotoWebView webview){
		startWithImageSize(webview, 0, 0);
	}
	
	public void startWithImageSize(OZTotoWebView webview, int width, int height){
		if(webview != null){
			webView = webview;
			// The view gets a clone, so it keeps the settings in force at start even if setOption
			// is called later; start passes a width and height of 0.
			webview.showIndicator(width, height, option.clone());
		}
	}
	
	/**
	 * Hides the view from the last start; before any start, webView is null and nothing happens.
	 */
	public void stop(){
		hide(webView);
	}
	
	public void stopAfterDelay(int delay){
		hideWithDelay(webView, delay);
	}
	
	void hide(OZTotoWebView view){
		hideWithDelay(view, 0);
	}
	
	void hideWithDelay(OZTotoWebView view, int delay){
		if(view != null){
			view.hideIndicator(delay);
		}
	}
	
	/**
	 * Returns null when no bytes were stored under the key.
	 */
	byte[] getCachedImage(String key){
		return (byte[]) imageCache.get(key);
	}
	
	void putCachedImage(String url, byte[] data){
		imageCache.put(url, data);
	}
	
	/**
	 * Defaults are a white background with backgroundAlpha 0, black text of size 20 aligned to the
	 * bottom, and no text or image.
	 */
	public static class IndicatorOption{
		public int backgroundColor = Color.WHITE;
		public int backgroundAlpha = 0;
		public int textColor = Color.BLACK;
		public int textSize = 20;
		public String textAlignment = ALIGN_BOTTOM;
		public String text = null;
		public String image = null;

		
		/**
		 * A null src leaves every field unchanged; the string fields are shared with src.
		 */
		public void set(IndicatorOption src){
			if(src != null){
				backgroundColor = src.backgroundColor;
				backgroundAlpha = src.backgroundAlpha;
				textColor = src.textColor;
				textSize = src.textSize;
				textAlignment = src.textAlignment;
				text = src.text;
				image = src.image;
			}
		}
		
		@Override
		public IndicatorOption clone(){
			return clone(this);
		}
		
		/**
		 * A null src yields an option holding the defaults.
		 */
		public static IndicatorOption clone(IndicatorOption src){
			IndicatorOption dest = new IndicatorOption();
			if(src != null){
				dest.set(src);
			}
			return dest;
		}
	}
}

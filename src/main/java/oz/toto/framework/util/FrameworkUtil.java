/*
 * Static helpers for the engine's file locations, synchronous HTTP downloads, screen size and
 * orientation, content-URI to file-path lookup, JSON reads and link-target checks. basePath and
 * packageName are static state filled by initBasePath and initPackageName from the web view's
 * activity. getTotoDir, getVersionDir, getStorageDir, getExportDir and the cache lookups all build
 * on basePath, so they must run after initBasePath or the paths begin with "null". Downloads go
 * through fetchUrl, which reads the body with readAll. getPathFromUri picks one of three lookups
 * by SDK level, and the newest of them dispatches on the URI authority.
 */
package oz.toto.framework.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import oz.main.OZStorage;
import oz.toto.framework.AppManifest;
import oz.toto.framework.DisplayInfo;
import oz.toto.framework.ManifestLoader;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.js.Version;

/**
 * 프레임웍 공통 유틸리티 (경로, 다운로드, 화면, URI, JSON 처리)
 */
public class FrameworkUtil
{
	/**
	 * 엔진이 관리하는 주 디렉토리 경로
	 */
	public static String basePath = null;
	
	/**
	 * 비어있는 상태인지 확인. 스트링이 null 이거나 "" 인경우임<br>
	 */
	public static boolean isEmpty(String str)
	{
		// True for null and for the zero-length string only; a string of spaces such as " " counts
		// as not empty.
		if(str == null || "".equals(str)) return true;
		return false;
	}

	/**
	 * 엔진 주 디렉토리 경로를 초기화 함(생성된 웹뷰 객체를 파라미터로 전달)
	 * 
	 */
	public static void initBasePath(OZTotoWebView view)
	{
		// The lookup runs only while basePath is null or empty, so repeated calls keep the first
		// resolved path and ignore the view.
		if(isEmpty(basePath)) resolveBasePath(view);
	}
	
	/**
	 * 엔진 주 디렉토리 경로를 구성
	 */
	private static String resolveBasePath(OZTotoWebView view)
	{
		if(isEmpty(basePath))
		{
			String identAppDir = null;				//구별 root dir.로 package명이 사용됨.
			// Without an activity the path falls back to the fixed "/sdcard", and
			// Version.AppVersion is left as it was.
			if(view.getActivity() == null) identAppDir = "/sdcard";
			else
			{
				PackageManager pmgr = view.getActivity().getPackageManager();
				// The package name is the first value; if getPackageInfo throws
				// NameNotFoundException it stays in identAppDir and becomes basePath as a bare
				// name rather than a directory.
				identAppDir = view.getActivity().getPackageName();
				try
				{
					PackageInfo pinfo = pmgr.getPackageInfo(identAppDir, 0);
					// On success the app's data directory replaces the package name, and the
					// installed version name is published to Version.AppVersion as a side effect.
					identAppDir = pinfo.applicationInfo.dataDir;
					Version.AppVersion = pinfo.versionName;
				}
				catch(PackageManager.NameNotFoundException ex)
				{
					ex.printStackTrace();
				}
			}
			basePath = identAppDir;
		}
		
		return basePath;
	}
	
	/**
	 * toto root 디렉토리 반환
	 * @return
	 */
	public static String getTotoDir()
	{
		// Joins basePath with the sanitized form of the current data path, whereas getVersionDir
		// looks the raw data path up in DisplayInfo.registry instead.
		return basePath + "/" + ManifestLoader.sanitizeUrl(DisplayInfo.getDataPath());
	}
	
	/**
	 * 현재 버전에 해당하는 디렉토리 반환
	 * @return
	 */
	public static String getVersionDir()
	{
		// When the registry has no entry for the data path, string concatenation turns the missing
		// value into a path ending in "/null".
		return (basePath + "/" + DisplayInfo.registry.get(DisplayInfo.getDataPath()));
	}
	
	public static String getStorageDir()
	{
		String storage = getVersionDir() + "/" + "storage";
		// mkdirs creates the folder and any missing parents; its boolean result is ignored, so the
		// path is returned whether or not the folder exists afterwards.
		new File(storage).mkdirs();
		return storage;
	}

	public static String getExportDir()
	{
		// Same pattern as getStorageDir, with an "export" folder under the version directory.
		String export = getVersionDir() + "/" + "export";
		new File(export).mkdirs();
		return export;
	}

	/**
	 * READ BASE FRAMEWORK SCRIPT<br>
	 * 프레임웍 스크립트를 열어서 반환, 실패시 null 반환
	 */
	public static InputStream openFrameworkScript(Activity activity)
	{
		// The caller owns the returned asset stream and must close it; a missing asset is logged
		// and reported as null.
		InputStream is = null;
		
		try
		{
			is = activity
					.getResources()
					.getAssets()
					.open("totoresource/oztotoframework.js");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return is;
	}
	
	/**
	 * 버전 스크립트를 열어서 반환, 실패시 null 반환
	 * @param context
	 * @return
	 */
	public static InputStream openVersionScript(Context context)
	{
		// Same contract as openFrameworkScript, for the version script asset.
		InputStream is = null;
		
		try
		{
			is = context
					.getResources()
					.getAssets()
					.open("totoresource/toto.version.js");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return is;
	}
	
	/**
	 * 다운로드된 리소스가 캐시에 있는지 확인
	 * @param sanitizedUrl
	 * @return 해당 파일이 있으면 파일위치(APP ROOT CACHE) 반환, 없으면 null
	 */
	public static String findCachedFile(String sanitizedUrl)
	{
		// Cache files live under basePath/toto/<sanitized data path>/cache/<sanitizedUrl>, the
		// same layout getCacheFile builds; this method returns the absolute path only when the
		// file already exists.
		String newUrl = ManifestLoader.sanitizeUrl(DisplayInfo.getDataPath());
		File cache = new File(basePath + "/toto/" + newUrl + "/cache/" + sanitizedUrl);
		if(cache.exists()) return cache.getAbsolutePath(); else return null;
	}

	/**
	 * 주어진 url 에 해당하는 캐시파일 위치를 반환합니다.
	 * @param sanitizedUrl
	 * @return 캐시 파일 객체 (존재 여부와 관계없음)
	 */
	public static File getCacheFile(String sanitizedUrl)
	{
		// Same path as findCachedFile, returned without an existence check so callers can create
		// or overwrite the file.
		String newUrl = ManifestLoader.sanitizeUrl(DisplayInfo.getDataPath());
		File cache = new File(basePath + "/toto/" + newUrl + "/cache/" + sanitizedUrl);
		return cache;
	}

	/**
	 * 특정 URL로 부터 바이트 형태 다운로드 받기 (동기식). <br>
	 * 실패하면 null 이 반환된다.<br>
	 * 30초 타임 아웃<br>
	 * 
	 * @param url
	 * @return 받은 데이터
	 */
	public static byte[] downloadBytes(String url)
	{
		// No FetchResult is passed, so the caller cannot tell a failed connection from a rejected
		// status; both give null.
		return fetchUrl(url, null);
	}
	
	/**
	 * 특정 URL로 부터 바이트 형태 다운로드 받기 (동기식). <br>
	 * 2xx 또는 304 응답일 때만 데이터를 읽는다.<br>
	 * 실패하면 null 이 반환된다.<br>
	 * 30초 타임 아웃<br>
	 * 
	 * @param url
	 * @param resultOut 응답 코드와 오류 여부를 받을 객체 (null 가능)
	 * @return 받은 데이터
	 */
	public static byte[] fetchUrl(String url, FetchResult resultOut)
	{
		URL requestUrl;
		HttpURLConnection httpCon = null;

		try
		{
			// Stays -1 when an exception occurs before the status line is read.
			int responseCode = -1;
			// 30000 ms for connecting and for each read, which gives the 30-second limit named in
			// the method comment.
			int timeoutConnection = 30000;
			int timeoutSocket = 30000;

			// URI.create throws IllegalArgumentException on a malformed string; it is caught below
			// like any other failure and yields null.
			URI uri = URI.create(url);
			requestUrl = uri.toURL();

			httpCon = (HttpURLConnection) requestUrl.openConnection();
			httpCon.setDoInput(true);

			{
				// Sends the cookies that the WebView's CookieManager holds for this URL, so the
				// download shares the page's web session.
				CookieManager cookieManager = CookieManager.getInstance();
				if (null != cookieManager)
				{
					String cookie = cookieManager.getCookie(url);
					httpCon.setRequestProperty("Cookie", cookie);
				}
			}

			httpCon.setConnectTimeout(timeoutConnection);
			httpCon.setReadTimeout(timeoutSocket);
			httpCon.connect();

			// getResponseCode blocks until the status line arrives or the read timeout fires.
			responseCode = httpCon.getResponseCode();

			if (null != resultOut)
			{
				// The status is stored before the range check, so callers see it even when the
				// body is not read.
				resultOut.responseCode = responseCode;
			}

			// Accepted codes are 200 to 299 and 304. For example, 206 is read, while 301, 404 and
			// 500 fall through to the error path.
			if ((responseCode >= HttpURLConnection.HTTP_OK)
					&& ((responseCode < HttpURLConnection.HTTP_MULT_CHOICE) || (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)))
			{
				InputStream is = httpCon.getInputStream();

				if (null != is)
				{
					// readAll returns null on a read error; that null is returned here without
					// hasError being set, and the finally block still disconnects first.
					return readAll(is);
				}
			}

		} catch (Exception ex)
		{
			System.out.println("url error :" + url + ", msg :" + ex.getLocalizedMessage());
			ex.printStackTrace();
		} finally
		{
			// Releases the socket, whether or not a body or an error stream was read.
			if (null != httpCon)
			{
				httpCon.disconnect();
			}
		} // end try

		// Reached after an exception, a rejected status or a null stream. hasError flags the
		// failure, while responseCode keeps whatever status was seen, or -1.
		if (null != resultOut)
		{
			resultOut.hasError = true;
		}

		return null;

	}

	/**
	 * 다운로드 결과 클래스
	 */
	public static class FetchResult
	{
		/**
		 * 리턴 에러가 있는지 확인
		 */
		public boolean hasError = false;
		
		/**
		 * 상태 코드
		 */
		public int responseCode = -1;
	}

	/**
	 * InputStream을 읽어서 바이트 스트림으로 출력한다.
	 * 
	 * @param _inputStream
	 * @return 읽은 데이터, 오류시 null
	 */
	public static byte[] readAll(InputStream _inputStream)
	{
		// Reads in 10000-byte chunks until read returns -1 and appends each chunk to an in-memory
		// buffer, so the whole body must fit in memory.
		BufferedInputStream in = new BufferedInputStream(_inputStream);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		int l;
		
		byte[] buffer = new byte[10000]; // 10 kbyte
		{	
			try
			{
				while ((l = in.read(buffer)) >= 0)
				{
					bo.write(buffer, 0, l);
				}

				in.close();
				
			} catch (Throwable e)
			{
				// A failure part way through discards every byte collected so far.
				return null; // 오류 발생시
			} finally
			{
				try
				{
					// Runs in every case, including the failure path that returns null, so the
					// caller's stream is always closed.
					if(_inputStream != null) _inputStream.close();
				} catch (Exception ex)
				{
				}
			}
		}
		
		return bo.toByteArray();
	}
	
	
	public static String stripDensitySuffix(String href)
	{
		// 저해상도(density <= 1.5)에서는 고해상도 접미사(@1.5, @2x)를 제거
		if( DisplayInfo.density <= 1.5 )
		{
			return href.replace("@1.5", "").replace("@2x", "");
		}
		else
		{
			return href;
		}
	}
	
	public static boolean isNetworkAvailable(Context context)
	{
	    // Queries the mobile, Wi-Fi and WiMAX networks by type and returns true when any one of
	    // them reports connected; a type the device lacks gives null and counts as disconnected.
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo wimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

	    boolean wmax = (wimax != null) ? wimax.isConnected() : false;
	    
        if(mobile != null)
        {
            // check to see if the data, wifi or wimax connection is connected

            if(mobile.isConnected() || (wifi != null && wifi.isConnected()) || wmax)
            {
                return true;
            }
        }
        else if((wifi != null && wifi.isConnected()) || wmax)
        {
            return true;
        }

        return false;
	}
	
	/**
	 * Null until initPackageName runs.
	 */
	static String packageName;
	
	public static void initPackageName(OZTotoWebView view)
	{
		// Must run before getPackageName, which returns null until then.
		packageName = view.getActivity().getPackageName();
	}
	
	
	
	public static String getPackageName()
	{
		return packageName;
	}
	
	public static boolean isMainThread()
	{
		Looper mainLooper = Looper.getMainLooper();
		// True only on the thread bound to the main Looper, where view work has to happen.
		return (mainLooper.getThread() == Thread.currentThread());
	}
	
	public static void postOrRun(View target ,Runnable runnable, long delay)
	{
		// Runs inline only on the main thread with no delay. Every other case, including a zero
		// delay from a background thread, is posted to the view's queue, so the runnable still
		// runs on the UI thread.
		if (isMainThread() && delay <= 0)
		{
			runnable.run();
		}
		else
		{
			target.postDelayed(runnable, delay);
		}
	}

	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics dm = null;
		
		// A null context gives null; otherwise the metrics of the default display are filled in.
		if (context != null)
		{
			dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		}
		
		return dm;
	}
	
	public static Point getScreenSize(Context context)
	{
		Point ret = null;
		
		if (context != null)
		{
			DisplayMetrics dm = getDisplayMetrics(context);
			
			if (dm != null)
			{
				ret = new Point(dm.widthPixels, dm.heightPixels);
			}
		}
		
		return ret;
	}
	
	public static int getScreenOrientation(Activity activity)
	{
		// Infers the device's natural orientation from rotation and current size: a
		// taller-than-wide screen at rotation 0 or 180, or a wider-than-tall one at 90 or 270,
		// means a portrait-natural device. For example, a landscape-natural tablet at ROTATION_90
		// reporting 800x1280 fails both tests and maps to REVERSE_PORTRAIT.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		Point screenSize = getScreenSize(activity);
		
		// if the device's natural orientation is portrait:
	    if ((rotation == Surface.ROTATION_0
	            || rotation == Surface.ROTATION_180) && screenSize.y > screenSize.x
	        || (rotation == Surface.ROTATION_90
	            || rotation == Surface.ROTATION_270) && screenSize.x > screenSize.y) {
	        switch (rotation) {
	            case Surface.ROTATION_0:
	                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	            case Surface.ROTATION_90:
	            	return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	            case Surface.ROTATION_180:
	                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            case Surface.ROTATION_270:
	            	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            default:
	                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        }
	    } 
	    // if the device's natural orientation is landscape or if the device
	    // is square:
	    else {
	        switch (rotation) {
	            case Surface.ROTATION_0:
	            	return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	            case Surface.ROTATION_90:
	                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            case Surface.ROTATION_180:
	            	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            case Surface.ROTATION_270:
	                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	            default:
	                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        }
	    }
	}
	
	public static Drawable decodeDrawable(Context context, byte[] buffer)
	{
		Drawable ret = null;
		
		// Null, empty or undecodable bytes and a null context all give null, because
		// decodeByteArray returns null for data it cannot decode.
		if(buffer != null && buffer.length > 0 && context != null)
		{
			Bitmap image = null;
			
			try
			{
				image = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			} catch (Exception ex)
			{
				// 정상적인 에러
			}
			
			if(image != null )
			{
			   ret = new BitmapDrawable(context.getResources(), image);
			}
		}
		
		return ret;
	}
	
	public static String nullToEmpty(String target)
	{
		return (target == null)? "" : target;
	}
	
	public static String getPathFromUri(Context context, Uri uri)
    {
        String ret = null;

        // Chooses the lookup by API level: a direct ContentResolver query before 11, a
        // CursorLoader query from 11 to 18, and the document-aware lookup from 19.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
            {
            ret = getDataPathLegacy(context, uri);
            }
        // SDK >= 11 && SDK < 19
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
            ret = getDataPathViaLoader(context, uri);
            }
        // SDK >= 19 (Android 4.4)
        else
            {
            ret = getPathFromUriKitKat(context, uri);
            }

        return ret;
    }

    public static String getPathFromUriKitKat(final Context context, final Uri uri)
    {
        String ret = null;
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // Document URIs are resolved by their provider authority; all other URIs fall through to
        // the content and file scheme checks below.
        if( isKitKat && DocumentsContract.isDocumentUri(context, uri) )
            {
            // ExternalStorageProvider
            if( isExternalStorageDocument(uri) )
                {
                final String docId = DocumentsContract.getDocumentId(uri);
                // External-storage document ids have the form "<volume>:<relative path>". For
                // example, "primary:Download/a.pdf" becomes the external storage path plus
                // "/Download/a.pdf", and volumes other than primary give null.
                final String[] split = docId.split(":");
                final String type = split[0];

                if( "primary".equalsIgnoreCase(type) )
                    {
                    String path = OZStorage.getExternalStorageDirectoryPath(context);
                    ret = path + "/" + split[1];
                    }
                }
            // DownloadsProvider
            else
                if( isDownloadsDocument(uri) )
                    {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // The document id is parsed as a number and appended to the public downloads
                    // URI; Long.valueOf throws NumberFormatException for a non-numeric id.
                    final Uri contentUri = ContentUris.withAppendedId( Uri.parse("content://downloads/public_downloads"), Long.valueOf(id) );

                    ret = getDataColumn(context, contentUri, null, null);
                    }
                // MediaProvider
                else
                    if( isMediaDocument(uri) )
                        {
                        final String docId = DocumentsContract.getDocumentId(uri);
                        // Media ids have the form "<type>:<row id>". For example, "image:42"
                        // queries the images table with _id=42.
                        final String[] split = docId.split(":");
                        final String type = split[0];
    
                        Uri contentUri = null;
                        // Types other than image, video and audio leave contentUri null, and give null.
                        if( "image".equals(type) )
                            {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            }
                        else
                            if ("video".equals(type))
                                {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                }
                            else
                                if("audio".equals(type))
                                    {
                                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                    }
    
                        final String selection = "_id=?";
                        final String[] selectionArgs = new String[] { split[1] };
    
                        ret = contentUri == null ? null : getDataColumn(context, contentUri, selection, selectionArgs);
                        }
            }
        // MediaStore (and general)
        else
            if( "content".equalsIgnoreCase(uri.getScheme()) )
                {
                // Return the remote address
                if( isGooglePhotosUri(uri) )
                    {
                    // For this authority the last path segment is returned directly, without
                    // querying the _data column.
                    ret = uri.getLastPathSegment();
                    }
                else
                    {
                    ret = getDataColumn(context, uri, null, null);
                    }
                }
            // File
            else
                if( "file".equalsIgnoreCase(uri.getScheme()) )
                    {
                    // A file URI already carries the filesystem path.
                    ret = uri.getPath();
                    }

        return ret;
    }

    /**
     * Queries only the _data column and returns the first row's value. It returns null when the
     * query gives no cursor or no rows, and the finally block closes the cursor even if
     * getColumnIndexOrThrow throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        String ret = null;

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection =
            {
                column
            };

        try
            {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if( cursor != null && cursor.moveToFirst() )
                {
                final int index = cursor.getColumnIndexOrThrow(column);
                ret = cursor.getString(index);
                }
            }
        finally
            {
            if( cursor != null )
                {
                cursor.close();
                }
            }

        return ret;
    }
    
    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri)
    {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Runs the CursorLoader query on the calling thread through loadInBackground and reads the
     * DATA column of the first row.
     */
    public static String getDataPathViaLoader(Context context, Uri uri)
    {
        String ret = null;

        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();

        if( cursor != null )
        {
            int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
            cursor.moveToFirst();
            ret = cursor.getString(column_index);
            cursor.close();
        }

        return ret;
    }

    /**
     * Same first-row DATA read as the loader version, but it queries the ContentResolver directly;
     * a null cursor gives null.
     */
    public static String getDataPathLegacy(Context context, Uri uri)
    {
        String[] proj = { MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj,  null, null, null);
        if( cursor == null )
            return null;
        int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
        cursor.moveToFirst();
        String ret = cursor.getString(column_index);
        cursor.close();
        return ret;
    }
    
    public static String optString(JSONObject json, String key)
	{
		return optString(json, key, null);
	}
	
	public static String optString(JSONObject json, String key, String def)
	{
		String ret = def;
		
		// Returns def when the object or key is null, or the key is empty or absent. A key present
		// with a JSON null yields null rather than def, and if getString throws, def is kept.
		if (json != null && key != null && !key.isEmpty() && json.has(key))
		{
			try
			{
				ret = (json.isNull(key))? null : json.getString(key);
			} catch (JSONException e)
			{
			}
		}
		
		return ret;
	}
	
	public static boolean optBoolean(JSONObject json, String key, boolean def)
	{
		boolean ret = def;
		
		if (json != null && key != null && !key.isEmpty() && json.has(key))
		{
			try
			{
				// A key present with a JSON null gives false, not def; any JSONException from
				// getBoolean leaves def.
				ret = (json.isNull(key))? false : json.getBoolean(key);
			} catch (JSONException e)
			{
			}
		}
		
		return ret;
	}
	
	/**
	 * True only when the manifest's framework id and the given id are both non-empty and exactly
	 * equal, case included.
	 */
	public static boolean isTargetMatch(AppManifest manifest, String id)
	{
		boolean result = false;
		
		if (manifest != null)
		{
			if (!FrameworkUtil.isEmpty(manifest.framework) && !FrameworkUtil.isEmpty(id))
			{
				result = manifest.framework.equals(id);
			}
		}
		
		return result;
	}
	
	public static boolean isBlankTarget(String target)
	{
		// The blank and self names count with or without a leading underscore, compared ignoring
		// case; null gives false.
		boolean blank = false;
		
		// blank
		blank = blank || "blank".equalsIgnoreCase(target);
		blank = blank || "_blank".equalsIgnoreCase(target);
		
		// self
		blank = blank || "self".equalsIgnoreCase(target);
		blank = blank || "_self".equalsIgnoreCase(target);
		
		return blank;
	}
	
	public static String extractTarget(String url)
	{
		String ret = null;
		
		// Finds the first "target=" ignoring case and returns everything after its 7 characters,
		// up to the end of the URL. For example, "a.html?target=_blank&x=1" gives "_blank&x=1";
		// absent gives null, and a null url throws.
		if (url.toLowerCase().indexOf("target=") >= 0)
		{
			ret = url.substring(url.toLowerCase().indexOf("target=") + 7); 
		}
		
		return ret;
	}
	
	public static boolean hasTarget(String url)
	{
		// True even when nothing follows "target=", since the empty remainder is not null.
		return extractTarget(url) != null;
	}
	
	public static boolean isNoneTarget(String target)
	{
		return "none".equalsIgnoreCase(target);
	}
}

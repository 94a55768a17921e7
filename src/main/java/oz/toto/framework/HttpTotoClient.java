/*
 * Performs single HTTP exchanges with HttpURLConnection. Download opens a byte stream, taken from
 * a cached local file when one matches and otherwise from the network, which readBytes then drains
 * and close releases. DoGet and DoPost instead read the whole reply into responseBody for
 * GetResponseBodyAsString. The stream, the connection and responseBody are instance state, so one
 * object serves one request at a time and a later call overwrites what an earlier one left.
 */
package oz.toto.framework;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import oz.toto.framework.util.FrameworkUtil;
import oz.util.IHttpClient;

public class HttpTotoClient implements IHttpClient{
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private String responseBody = "";
	
	/**
	 * Disconnects first, then closes the stream; a failure while closing the stream is swallowed.
	 */
	public void close() {
		if (connection != null)
			connection.disconnect();
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the count read, -1 at end of stream, or -999 when no stream was opened or reading
	 * failed, so callers can tell a failure from a normal end.
	 */
	public int readBytes(byte[] pocket) {
		if (inputStream == null)
			return -999;
		try {
			return inputStream.read(pocket, 0, pocket.length);
		} catch (IOException e) {
			Log.e("OZViewer", "readByte error : " + e.getLocalizedMessage(), e);
			return -999;
		}
	}

	/**
	 * Reads the timeout in milliseconds from the OZ_HTTP_REQUEST_TIMEOUT system property. A
	 * missing, unparsable or negative value gives defaultValue, e.g. "abc" or "-5" yields 30000,
	 * while "0" is kept and means no timeout to HttpURLConnection.
	 */
	private int resolveTimeout(int defaultValue){
		int value = -1;
		String val = System.getProperty("OZ_HTTP_REQUEST_TIMEOUT");
		if(val != null) {
			try{
				value = Integer.parseInt(val);
			}
			catch(Throwable t){
				
			}
		}
		if(value >= 0) return value;
		else return defaultValue;
	}
	
	public boolean Download(String url) {
		if(FrameworkUtil.isEmpty(DisplayInfo.getDataPath())) return false;
		if(DisplayInfo.getDataPath().length() > url.length()) return false;
		String localName = url.substring(DisplayInfo.getDataPath().length());
		int p = localName.indexOf("?");
		if(p > 0) localName = localName.substring(0, p);
		String localPath = FrameworkUtil.findCachedFile(localName);
		// A cached copy is served from disk and no connection is opened.
		if(!FrameworkUtil.isEmpty(localPath)) {
			try {
				if(OZTotoWebView.getDebugMode()) System.out.println("OZ LocalPath=" + localPath);
				inputStream = new FileInputStream(localPath);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			// Sends the WebView's cookies for this url so the request carries the page's session.
			CookieManager cookieManager = CookieManager.getInstance();
			if(cookieManager != null) {
				String cookie = cookieManager.getCookie(u.toString());
				connection.setRequestProperty("Cookie", cookie);
			}
			if (connection == null)
				return false;
			int timeout = resolveTimeout(30000);
			connection.setConnectTimeout(timeout);
			connection.setUseCaches(false);
			// Only a 200 reply sets inputStream; any other code still returns true, and readBytes
			// then reports -999.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
			}
			return true;
		} catch (Exception e) {
			Log.d("OZViewer", "error download", e);
			return false;
		}
	}
	
	public boolean DoGet(String url){
		try{
			int timeout = resolveTimeout(30000);
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			return readResponse(conn);
		}
		catch(Throwable t){
			// On any failure, such as a malformed url or a timeout, the exception's message
			// replaces responseBody.
			responseBody = t.getLocalizedMessage();
			return false;
		}
	}
	
	public boolean DoPost(String url, String postData){
		try{

			int timeout = resolveTimeout(30000);
			URL u = new URL(url);


			HttpURLConnection conn = (HttpURLConnection) u.openConnection();


			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// The body is written as form-encoded text in the platform default charset.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
			outputStreamWriter.write(postData);
			outputStreamWriter.flush();
			// Closing the writer ends the request body before readResponse asks for the reply.
			outputStreamWriter.close();

			return readResponse(conn);
		}
		catch(Throwable t){
			responseBody = t.getLocalizedMessage();
			return false;
		}
	}
	
	public String GetResponseBodyAsString() {
		return responseBody;
	}
	
	private boolean readResponse(HttpURLConnection conn) throws IOException{
		int responseCode = conn.getResponseCode();

		// Non-200 replies return false and store the code and any error body, e.g. a 404 gives
		// "Http Connection Error! ResponseCode : 404\n" followed by the body.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			StringBuffer sb = readStream(conn.getInputStream());
			responseBody = sb.toString();
			return true;
		}
		else{
			// A reply without a body has no error stream.
			StringBuffer sb = conn.getErrorStream() == null ? new StringBuffer() : readStream(conn.getErrorStream());
			responseBody = "Http Connection Error! ResponseCode : " + responseCode + "\n" + sb.toString();

			return false;
		}
	}
	
	private StringBuffer readStream(InputStream in) throws IOException{
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		String line = null;

		// readLine drops line terminators, so a body "a\nb" becomes "ab"; decoding uses the
		// platform default charset.
		while ((line = br.readLine()) != null)
			sb.append(line);


		// Closing the reader also closes the stream it wraps.
		br.close();
		return sb;
	}

}

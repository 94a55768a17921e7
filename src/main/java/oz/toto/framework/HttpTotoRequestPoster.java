/*
 * Sends a raw POST body and exposes the reply as a byte stream. Calls go in order: OpenRequest
 * creates the connection, SetRequestHeader adds headers, SendRequest or SendRequestFile writes the
 * body and records the status, then getBytes reads the reply and CloseInput releases it. The
 * connection, stream and status code are instance state shared by these steps, so one object
 * handles one request at a time.
 */
package oz.toto.framework;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;

import oz.util.IHttpRequestPoster;

public class HttpTotoRequestPoster implements IHttpRequestPoster{
	private HttpURLConnection connection;
	private InputStream inputStream=null;

	/**
	 * Returns -1 both at end of stream and when no 200 reply opened a stream or the read failed.
	 */
	public int getBytes(byte [] pocket, int length) {	
		if(inputStream==null) return -1;
		try {
			return inputStream.read(pocket,0,length);//네트웍 읽기
		} catch (Exception e) {
			Log.d("OZViewer", "HttpRequestPoster : error getInputStream", e);
			return -1;
		}
	}
	public void CloseInput() {
		if(inputStream==null) return ;
		try {
			inputStream.close();
		} catch (IOException e) {			
			Log.d("OZViewer", "HttpRequestPoster : error input close", e);
		}
	}
	public boolean OpenRequest(String URL,boolean async) {
		if(OZTotoWebView.getDebugMode()) System.out.println("OZ OpenRequest=" + URL);
		try {
			int timeout = resolveTimeout(30000);
			// URI.create throws on malformed text; that and any other failure make OpenRequest
			// return false.
			connection =	(HttpURLConnection)URI.create(URL).toURL().openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);

		} catch (Throwable e) {
			return false;
		}	
		
		return true;
	}
	public boolean SetRequestMethod(String method) {
		
		if(connection==null) return false;
		
		return true;
	}
	
	
	/**
	 * Headers must be set before SendRequest, since HttpURLConnection rejects request properties
	 * once the body stream is opened.
	 */
	public boolean SetRequestHeader(String key, String value) {
		if(connection!=null) {
			connection.setRequestProperty(key,value);
		}else return false;
		
		return true;
	}
	
	
	
	private int statusCode = 0;
	private boolean sent = false;
	
	public int QueryStatusCode(){
		return statusCode;
	}
	
	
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
	public boolean SendRequest(byte[] request, int len) {
		try{
			if(connection==null) return false;

			// Reset to 0 so a send that fails before getResponseCode leaves 0 for QueryStatusCode.
			statusCode = 0;

			OutputStream o = connection.getOutputStream();
			o.write(request, 0, len);
			o.flush();
			o.close();

			statusCode = connection.getResponseCode();
			if(statusCode == HttpURLConnection.HTTP_OK){
				inputStream=connection.getInputStream();
			}
		}catch(Exception e){
			
			Log.d("OZViewer", "HttpRequestPoster : error SendRequest", e);
			// A timeout escapes as RuntimeException("timeout"); other failures are only logged and
			// the method still returns true.
			if(e instanceof SocketTimeoutException){
				throw new RuntimeException("timeout");					
			}
		}		
		
		return true;
	}
	public boolean SendRequestFile(String filename)
	{
		
		InputStream fin = null;
		byte[] request = null;
		
		try{
			fin = new FileInputStream(filename);
			request = readAll(fin);			
			
		}catch(Exception e){
			return false;
		}
		if(request==null) return false;
		
		return SendRequest(request,request.length);
	}
	
	
	/**
	 * Reads the whole stream into memory in 10000-byte chunks; closing bi also closes input. A
	 * null result on a read failure makes SendRequestFile return false.
	 */
	private  byte[] readAll(InputStream input) {	
		BufferedInputStream bi=new BufferedInputStream(input);
		
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] data=new byte[10000];
		int count;
		try {
			while ((count=bi.read(data))>=0) {
				bos.write(data,0,count);
			}
			bi.close();
		} catch (Throwable e) {	
			return null;
		}	
		
		
		return bos.toByteArray();
	}


}

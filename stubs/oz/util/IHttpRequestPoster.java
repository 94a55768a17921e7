/*
 * Stand-in for the report-viewer SDK's request poster plug-in interface, which
 * HttpTotoRequestPoster implements.
 */
package oz.util;

public interface IHttpRequestPoster {
	int getBytes(byte[] pocket, int length);
	void CloseInput();
	boolean OpenRequest(String url, boolean async);
	boolean SetRequestMethod(String method);
	boolean SetRequestHeader(String key, String value);
	int QueryStatusCode();
	boolean SendRequest(byte[] request, int len);
	boolean SendRequestFile(String filename);
}

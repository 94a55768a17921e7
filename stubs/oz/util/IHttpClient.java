/*
 * Stand-in for the report-viewer SDK's HTTP client plug-in interface, which HttpTotoClient
 * implements.
 */
package oz.util;

public interface IHttpClient {
	void close();
	int readBytes(byte[] pocket);
	boolean Download(String url);
	boolean DoGet(String url);
	boolean DoPost(String url, String postData);
	String GetResponseBodyAsString();
}

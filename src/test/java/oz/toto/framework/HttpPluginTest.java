/*
 * Checks the HTTP client and request poster plug-ins, whose class names are put in system
 * properties when a web view starts. The classes are loaded by reflection and run against the
 * embedded test server. Its served map sets what each path answers, and its requests list records
 * what was asked. Download should prefer a cached file to the network, and DoGet and DoPost leave
 * either the body or an error text. The poster must be opened before headers can be set and a
 * request sent.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.util.FrameworkUtil;
import oz.util.IHttpClient;
import oz.util.IHttpRequestPoster;

/** The HTTP plug-ins, created by the names the web view sets, as the viewer SDK loads them. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginTest {
	String domain;
	IHttpClient client;
	IHttpRequestPoster poster;

	@Before
	public void startApp() throws Exception {
		domain = TestSupport.serverUrl() + "/http";
		StartTest.serveApp("http", 1, "page");
		TestSupport.start(TestSupport.activity(), new TestSupport.Listener(), domain, "", "");
		// Starting the web view sets both class-name properties, so instances can be created only
		// after it.
		client = (IHttpClient) Class.forName(System.getProperty("USER_HTTP_CLIENT")).newInstance();
		poster = (IHttpRequestPoster) Class.forName(System.getProperty("USER_REQUEST")).newInstance();
	}

	/**
	 * System properties are shared by the whole JVM, so a timeout set by one test is cleared
	 * before the next one runs.
	 */
	@After
	public void clearTimeout() {
		System.clearProperty("OZ_HTTP_REQUEST_TIMEOUT");
	}

	private static String readAll(IHttpClient client) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A three-byte buffer forces several reads, so readBytes must continue where it stopped; a
		// result of zero or less ends the loop.
		byte[] pocket = new byte[3];
		for (int n; (n = client.readBytes(pocket)) > 0;)
			out.write(pocket, 0, n);
		return out.toString();
	}

	@Test
	public void downloadComesFromTheCacheOrTheServer() throws Exception {
		TestSupport.served.put("/http/report.ozr", "from server".getBytes());
		assertTrue(client.Download(domain + "/report.ozr"));
		assertEquals("from server", readAll(client));
		client.close();

		// A file in the framework cache under forms/a.ozr should answer a download of that path
		// with the query string ignored, so no server request is made.
		File cached = FrameworkUtil.getCacheFile("forms/a.ozr");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write("from cache".getBytes());
		}
		TestSupport.requests.clear();
		IHttpClient second = (IHttpClient) Class.forName(System.getProperty("USER_HTTP_CLIENT")).newInstance();
		assertTrue(second.Download(domain + "/forms/a.ozr?v=2"));
		assertEquals("from cache", readAll(second));
		assertTrue(TestSupport.requests.isEmpty());

		IHttpClient missing = (IHttpClient) Class.forName(System.getProperty("USER_HTTP_CLIENT")).newInstance();
		// A path the server does not have still reports a successful Download, but the first read
		// returns -999 instead of data. A URL on another host returns false.
		assertTrue(missing.Download(domain + "/none.ozr"));
		assertEquals(-999, missing.readBytes(new byte[4]));
		assertFalse(missing.Download("http://other.test/a"));
	}

	@Test
	public void getAndPostAnswerTheBodyOrTheError() {
		TestSupport.served.put("/http/info.txt", "line1\nline2".getBytes());
		assertTrue(client.DoGet(domain + "/info.txt"));
		// The body is read without its line breaks, so line1\nline2 comes back as line1line2.
		assertEquals("line1line2", client.GetResponseBodyAsString());
		assertFalse(client.DoGet(domain + "/none.txt"));
		// On failure, the body holds an error text with the status code, followed by the server's
		// message.
		assertEquals("Http Connection Error! ResponseCode : 404\nnot found", client.GetResponseBodyAsString());

		// Under the echo: key the server answers a post with its own body, as the next assertion
		// shows.
		TestSupport.served.put("echo:/http/form", new byte[0]);
		assertTrue(client.DoPost(domain + "/form", "a=1&b=2"));
		assertEquals("a=1&b=2", client.GetResponseBodyAsString());
		assertFalse(client.DoPost(domain + "/none", "a=1"));
		// A malformed URL makes DoGet return false rather than throw.
		assertFalse(client.DoGet("not a url"));
	}

	@Test
	public void timeoutPropertyLimitsTheWait() {
		TestSupport.served.put("/slow/data", "late".getBytes());
		// The same server root under /slow, outside the app's /http path.
		String url = domain.replace("/http", "/slow/data");
		// A timeout that does not parse is ignored, so the request waits long enough to succeed;
		// 200 then makes it fail with a timed-out message in the body.
		System.setProperty("OZ_HTTP_REQUEST_TIMEOUT", "not a number");
		assertTrue(client.DoGet(url));
		System.setProperty("OZ_HTTP_REQUEST_TIMEOUT", "200");
		assertFalse(client.DoGet(url));
		assertTrue(client.GetResponseBodyAsString(), client.GetResponseBodyAsString().contains("timed out"));

		assertTrue(poster.OpenRequest(url, false));
		try {
			// The poster does not return false on a timeout; it throws a RuntimeException with the
			// message timeout.
			poster.SendRequest("x".getBytes(), 1);
			fail();
		} catch (RuntimeException e) {
			assertEquals("timeout", e.getMessage());
		}
	}

	@Test
	public void posterSendsRequestsAndReadsTheReply() throws Exception {
		// Before OpenRequest there is no request, so setting the method or a header returns false.
		assertFalse(poster.SetRequestMethod("POST"));
		assertFalse(poster.SetRequestHeader("A", "b"));
		TestSupport.served.put("echo:/http/post", new byte[0]);
		assertTrue(poster.OpenRequest(domain + "/post", false));
		assertTrue(poster.SetRequestHeader("Content-Type", "application/octet-stream"));
		// Only the first 12 bytes are sent, "request body", and the echo returns exactly those.
		assertTrue(poster.SendRequest("request body and more".getBytes(), 12));
		assertEquals(200, poster.QueryStatusCode());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] pocket = new byte[5];
		// The reply is read in five-byte chunks until getBytes returns zero or less; CloseInput
		// follows the last read.
		for (int n; (n = poster.getBytes(pocket, pocket.length)) > 0;)
			reply.write(pocket, 0, n);
		poster.CloseInput();
		assertEquals("request body", reply.toString());

		File file = File.createTempFile("request", ".bin");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("from file".getBytes());
		}
		IHttpRequestPoster second = (IHttpRequestPoster) Class.forName(System.getProperty("USER_REQUEST")).newInstance();
		second.OpenRequest(domain + "/post", false);
		// SendRequestFile sends the file's nine bytes, which all come back in one read into the
		// larger buffer; a nonexistent file returns false.
		assertTrue(second.SendRequestFile(file.getPath()));
		byte[] all = new byte[64];
		assertEquals(9, second.getBytes(all, all.length));
		assertFalse(second.SendRequestFile(file.getPath() + ".none"));

		IHttpRequestPoster missing = (IHttpRequestPoster) Class.forName(System.getProperty("USER_REQUEST")).newInstance();
		missing.OpenRequest(domain + "/none", false);
		// A 404 leaves nothing to read, so getBytes returns -1.
		missing.SendRequest(new byte[0], 0);
		assertEquals(404, missing.QueryStatusCode());
		assertEquals(-1, missing.getBytes(all, all.length));
	}
}

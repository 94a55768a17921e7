/*
 * Exercises the plain and secure storage objects, the storage data object and the export data
 * calls through the page bridge. Each test binds the objects it needs on a freshly started page.
 * Values go in and out as JSON, so a string comes back quoted and a missing value comes back as
 * undefined. Files written by the objects are also checked directly on disk. This confirms where
 * they land, that secure values are not stored as given, and that names with .. cannot reach
 * outside the storage and export folders.
 */
package oz.toto.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.js.OZExportData;
import oz.toto.framework.js.OZTotoStorage;
import oz.toto.framework.js.OZTotoStorageData;
import oz.toto.framework.util.FrameworkUtil;

/** Storage, secure storage, storage data and export data. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	TestSupport.Page page;
	/**
	 * Bridge ids of the plain and secure storage objects; Page hands out ids from 1 upward, so
	 * binding in this order gives 1 and 2.
	 */
	int storage;
	int secure;

	@Before
	public void startPage() throws Exception {
		page = new TestSupport.Page("storage");
		storage = page.bind("OZTotoStorage");
		secure = page.bind("OZTotoSecStorage");
	}

	@Test
	public void storageCalls() throws Exception {
		page.call(storage, "put", "[\"notes\", \"a\", \"first\"]");
		page.call(storage, "put", "[\"notes\", \"b\", \"second\"]");
		page.call(storage, "put", "[\"todo\", \"c\", \"third\"]");
		// The value carries a newline, backslashes and quotes; get must return a JSON string that
		// parses back to the same text, so escaping has to survive both directions.
		page.call(storage, "put", "[\"todo\", \"d\", \"line1\\nline2 C:\\\\temp\\\\new \\\"q\\\"\"]");
		assertEquals("line1\nline2 C:\\temp\\new \"q\"", new JSONTokener(page.call(storage, "get", "[\"todo\", \"d\"]")).nextValue());
		assertEquals("\"first\"", page.call(storage, "get", "[\"notes\", \"a\"]"));
		assertEquals("true", page.call(storage, "contains", "[\"notes\", \"b\"]"));
		// For an existing key, data answers a JS object literal in parentheses; for a missing key
		// it answers undefined.
		assertEquals("({\"category\":\"notes\",\"key\":\"a\"})", page.call(storage, "data", "[\"notes\", \"a\"]"));
		assertEquals("undefined", page.call(storage, "data", "[\"notes\", \"z\"]"));
		// The path comes back as a JSON string and ends in storage/category/key.
		String path = (String) new JSONTokener(page.call(storage, "getFilePath", "[\"notes\", \"a\"]")).nextValue();
		assertTrue(path, path.endsWith("/storage/notes/a"));

		page.call(storage, "remove", "[\"notes\", \"a\"]");
		assertEquals("false", page.call(storage, "contains", "[\"notes\", \"a\"]"));
		assertEquals("[\"b\"]", page.call(storage, "listKeys", "[\"notes\"]"));
		String categories = page.call(storage, "listCategories", "[]");
		// No category containing _secure may appear in the plain listing.
		assertTrue(categories.contains("\"notes\"") && categories.contains("\"todo\"") && !categories.contains("_secure"));
		page.call(storage, "removeCategory", "[\"notes\"]");
		assertEquals("false", page.call(storage, "containsCategory", "[\"notes\"]"));
		// After the category is removed, listing its keys gives an empty array rather than
		// undefined.
		assertEquals("[]", page.call(storage, "listKeys", "[\"notes\"]"));
	}

	@Test
	public void namesLeavingTheStorageFolderAreRefused() {
		// A category of .. or a key climbing out with ../.. is refused with undefined, and no file
		// named escape appears in the version or storage folders.
		assertEquals("undefined", page.call(storage, "put", "[\"..\", \"escape\", \"x\"]"));
		assertEquals("undefined", page.call(storage, "put", "[\"notes\", \"../../escape\", \"x\"]"));
		assertFalse(new File(FrameworkUtil.getVersionDir(), "escape").exists());
		assertFalse(new File(FrameworkUtil.getStorageDir(), "escape").exists());
		// The secure object refuses a category starting with ../ in the same way.
		assertEquals("undefined", page.call(secure, "get", "[\"../notes\", \"a\"]"));
	}

	@Test
	public void putHttpDownloadsIntoStorageAndTellsThePage() throws Exception {
		// The page's domain is the server URL plus /storage, so this entry is what domain/data.txt
		// serves.
		TestSupport.served.put("/storage/data.txt", "downloaded".getBytes());
		page.call(storage, "putHTTP", "[\"files\", \"d\", \"" + page.domain + "/data.txt\"]");
		// The outcome arrives as a page event script, which page.script waits for.
		String script = page.script("OZTotoStorage.putHTTP.event");
		assertTrue(script, script.contains("result : \"success\", category : \"files\", key : \"d\""));
		assertTrue(page.call(storage, "getFilePath", "[\"files\", \"d\"]").endsWith("/_download.oz_d\""));
		assertEquals("[\"d\"]", page.call(storage, "listKeys", "[\"files\"]"));
		assertEquals("downloaded", new String(Files.readAllBytes(new File(OZTotoStorage.convertOZStoragePath("ozstorage://files/d")).toPath())));

		// none.txt is not served, so the server answers 404; the event reports fail and no entry
		// is left behind.
		page.call(storage, "putHTTP", "[\"files\", \"e\", \"" + page.domain + "/none.txt\"]");
		assertTrue(page.script("key : \"e\"").contains("result : \"fail\""));
		assertEquals("false", page.call(storage, "contains", "[\"files\", \"e\"]"));
	}

	@Test
	public void secureStorageKeepsValuesEncryptedOnDisk() throws Exception {
		page.call(secure, "put", "[\"keys\", \"pin\", \"1234\"]");
		assertEquals("\"1234\"", page.call(secure, "get", "[\"keys\", \"pin\"]"));
		String path = (String) new JSONTokener(page.call(secure, "getFilePath", "[\"keys\", \"pin\"]")).nextValue();
		byte[] onDisk = Files.readAllBytes(new File(path).toPath());
		// A four-character value becomes a 16-byte file whose text differs from the value, so the
		// disk never holds it as given.
		assertEquals(16, onDisk.length);
		assertNotEquals("1234", new String(onDisk));
		// Secure categories are listed only by the secure object; the plain object neither lists
		// nor finds them.
		assertEquals("[\"keys\"]", page.call(secure, "listCategories", "[]"));
		assertEquals("false", page.call(storage, "containsCategory", "[\"keys\"]"));
		assertEquals("[]", page.call(storage, "listCategories", "[]"));

		// Overwriting the file with another 16 bytes makes it unreadable as a secure value, and
		// get then answers undefined instead of returning the bytes.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write("tampered value!!".getBytes());
		}
		assertEquals("undefined", page.call(secure, "get", "[\"keys\", \"pin\"]"));
	}

	@Test
	public void storageDataReadsAndAppendsBothTypes() throws Exception {
		// The first argument picks the storage: the results below show that 100 reaches the plain
		// entry (ab plus cd) and 200 the secure one (xy plus z).
		int data = page.bind("OZTotoStorageData");
		page.call(storage, "put", "[\"log\", \"l\", \"ab\"]");
		page.call(secure, "put", "[\"log\", \"l\", \"xy\"]");
		page.call(data, "append", "[100, \"log\", \"l\", \"cd\"]");
		page.call(data, "append", "[200, \"log\", \"l\", \"z\"]");
		// Appending to a key that does not exist creates nothing: size stays -1 and contains stays
		// false.
		page.call(data, "append", "[100, \"log\", \"none\", \"cd\"]");
		assertEquals("\"abcd\"", page.call(data, "get", "[100, \"log\", \"l\"]"));
		assertEquals("\"xyz\"", page.call(data, "get", "[200, \"log\", \"l\"]"));
		// Sizes count the resulting text: ab plus cd is 4 and xy plus z is 3.
		assertEquals("4", page.call(data, "size", "[100, \"log\", \"l\"]"));
		assertEquals("3", page.call(data, "size", "[200, \"log\", \"l\"]"));
		assertEquals("-1", page.call(data, "size", "[100, \"log\", \"none\"]"));
		assertEquals("false", page.call(storage, "contains", "[\"log\", \"none\"]"));

		// getFileReader is called from Java directly rather than through the bridge, and it gives
		// null for a missing entry.
		OZTotoStorageData object = (OZTotoStorageData) page.object(data);
		try (BufferedReader reader = new BufferedReader(object.getFileReader(100, "log", "l"))) {
			assertEquals("abcd", reader.readLine());
		}
		assertNull(object.getFileReader(100, "log", "none"));
	}

	@Test
	public void exportDataAndTheViewersExportCalls() throws Exception {
		int export = page.bind("OZExportData");
		int viewer = page.bind("OZViewer");
		// out.pdf is written straight into the export folder, then read back through both objects.
		String exportDir = FrameworkUtil.getExportDir();
		try (FileOutputStream out = new FileOutputStream(new File(exportDir, "out.pdf"))) {
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		assertEquals(new File(exportDir).getAbsolutePath(), new JSONTokener(page.call(viewer, "getExportPath", "[]")).nextValue());
		// getExportData answers an object literal naming the file; it answers undefined for a
		// missing file and for a name climbing to ../storage.
		assertEquals("({\"filename\":\"out.pdf\"})", page.call(viewer, "getExportData", "[\"out.pdf\"]"));
		assertEquals("undefined", page.call(viewer, "getExportData", "[\"none.pdf\"]"));
		assertEquals("undefined", page.call(viewer, "getExportData", "[\"../storage\"]"));

		assertEquals("4", page.call(export, "size", "[\"out.pdf\"]"));
		// data answers the file's bytes as a Base64 JSON string.
		assertEquals("\"" + Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4 }) + "\"", page.call(export, "data", "[\"out.pdf\"]"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ((OZExportData) page.object(export)).getInputStream("out.pdf").readAllBytes());
		// Names leaving the export folder give -1 for size, an empty string for data and null for
		// the stream.
		assertEquals("-1", page.call(export, "size", "[\"../export2/x\"]"));
		assertEquals("\"\"", page.call(export, "data", "[\"../storage\"]"));
		assertNull(((OZExportData) page.object(export)).getInputStream("../x"));

		// Removing ../storage must leave the storage folder in place.
		page.call(viewer, "removeExportData", "[\"../storage\"]");
		assertTrue(new File(FrameworkUtil.getStorageDir()).exists());
		page.call(viewer, "removeExportData", "[\"out.pdf\"]");
		// After the file is removed, size falls back to -1.
		assertEquals("-1", page.call(export, "size", "[\"out.pdf\"]"));
	}
}

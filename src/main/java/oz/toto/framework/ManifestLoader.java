/*
 * Picks the app manifest for the web view in a background task and keeps its zip archives unpacked
 * on local storage. The constructor starts UpdateTask, whose update() tries in turn an asset
 * package named by the package info asset, the cached manifest file, and the manifest under the
 * data path on the server, falling back to the cache or a built-in default. Each choice goes
 * through useLocal, useCached or useRemote, which set the manifest field that getManifest returns.
 * syncArchive copies, unzips and flattens archives, and it rewrites the cached manifest only when
 * all of them succeed. Every step ORs bits into a Flags object that is created fresh at the start
 * of each run, so the flags must exist before update() runs; loadManifest, resolveRemote and
 * getStatusCode read those bits back.
 */
package oz.toto.framework;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.util.FrameworkUtil;

public class ManifestLoader {

	// Bit set recording the loading steps and errors.
	private static class Flags {
		public int flags = 0;

		public void set(int flag) {
			this.flags = this.flags | flag;
		}

		/**
		 * True only when every bit of the mask is set, so a multi-bit mask such as 3145728
		 * (1048576 plus 2097152) needs both bits. set only ORs, so bits never clear during a run.
		 */
		public boolean has(int flag) {
			return (this.flags & flag) == flag;
		}
	}

	/**
	 * Null until doInBackground runs; each run replaces it, so bits from an earlier run are
	 * dropped.
	 */
	private Flags flags = null;

	/**
	 * Runs update() off the UI thread and hands its result to the web view.
	 */
	class UpdateTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... s) {
			// Must come before update(), because every step of update() sets bits on these flags.
			flags = new Flags();
			boolean ok = false;

			try {
				ok = update();
			} catch (Exception e) {
				flags.set(1342177280);
			}

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			flags.set(success == true ? 536870912 : 1073741824);
			// Runs on the UI thread after doInBackground. Every true result from update() follows
			// a use* call, so getManifest is non-null when success is true.
			webView.onSessionReady(success);
		}
	}

	OZTotoWebView webView = null;
	/**
	 * Set only by useLocal, useCached or useRemote on the background thread; null until one of
	 * them runs.
	 */
	AppManifest manifest = null;

	/**
	 * Starts the load at once; getManifest returns null until the task has chosen a manifest.
	 */
	public ManifestLoader(OZTotoWebView webView) {
		this.webView = webView;
		new UpdateTask().execute();
	}

	public AppManifest getManifest() {
		return manifest;
	}

	/**
	 * Returns true only after one of the use* methods has set the manifest. Any Throwable,
	 * including one rethrown by copyEntry through sneakyThrow or a refused archive name, is caught
	 * at the end and yields false.
	 */
	private boolean update() {

		try {
			String localManifestPath = getManifestPath();

			boolean foundBaseManifest = false;
			AppManifest baseManifest = null;
			AppManifest cacheManifest = null;

			String infoPath = getPackageInfoPath();

			// file check.
			if (exists(infoPath, "ASSETS")) {
				// The package info asset must exist before a package directory is resolved from
				// it; getPackageDirectory throws on bad JSON, which the outer catch turns into
				// false.
				String baseManifestPath = getPackageDirectory() + "/" + "toto.manifest.js";

				// an empty package id gives "toto//toto.manifest.js"
				if (!"toto//toto.manifest.js".equals(baseManifestPath)) {
					this.flags.set(1048576);

					if (exists(baseManifestPath, "ASSETS")) {
						this.flags.set(768);
						baseManifest = loadManifest(baseManifestPath, "ASSETS");
						// The cached manifest is read before syncing, so syncArchive can compare
						// archive versions against what was last recorded. With no cache file it
						// is null and every archive is installed.
						cacheManifest = loadManifest(localManifestPath, "LOCAL");
						if (baseManifest != null) {
							this.flags.set(1024);
							syncFromAssets(cacheManifest, baseManifest);

							// A base manifest with no online URL is offline-only: it is used as is
							// when it names an offline URL, and loading fails otherwise. With an
							// online URL the search carries on to the cached manifest, which
							// syncFromAssets has normally just rewritten.
							if (FrameworkUtil.isEmpty(baseManifest.onlineUrl)) {
								if (!FrameworkUtil.isEmpty(baseManifest.offlineUrl)) {
									this.useLocal(baseManifest);
									return true;
								}
								return false;
							}
							foundBaseManifest = true;
						}
					}

					// A resolved package id whose manifest asset is missing or unreadable stops
					// the load here, instead of falling through to the cache.
					if (!foundBaseManifest) {
						this.flags.set(2097152);
						return false;
					}
				}
			}

			if (exists(localManifestPath, "LOCAL")) {
				this.flags.set(3);
				cacheManifest = loadManifest(localManifestPath, "LOCAL");
				if (cacheManifest != null) {
					this.flags.set(4);
					// An online URL sends the cached manifest to resolveRemote, which may still
					// fall back to it when offline.
					if (!FrameworkUtil.isEmpty(cacheManifest.onlineUrl)) {
						if (resolveRemote(cacheManifest, localManifestPath)) {
							return true;
						} else {
							return false;
						}
					} else if (!FrameworkUtil.isEmpty(cacheManifest.offlineUrl) || !FrameworkUtil.isEmpty(cacheManifest.onlineUrl)) {
						this.useCached(cacheManifest);
						return true;
					} else {
						// NO REMOTE URL AND NO BACKUP URL ON MANIFEST. DO NOT RUNNING.
						Log.e(OZTotoWebView.TAG, "[ERROR] Local Manifest failed.");
						return false;
					}
				}
			}

			// Network Check
			if (!FrameworkUtil.isNetworkAvailable(DisplayInfo.activity)) {
				this.flags.set(16777216);
				// FAILED NETWORK CHECK
				if (cacheManifest == null || FrameworkUtil.isEmpty(cacheManifest.offlineUrl)) {
					return false;
				}
				this.useCached(cacheManifest);
				return true;
			} else {
				// SUCCEEDED NETWORK CHECK
				String remoteManifest = getRemoteManifestPath();
				this.flags.set(32);
				AppManifest remote = loadManifest(remoteManifest, "REMOTE");
				// A null result means the fetch failed or the JSON didn't parse, and loadManifest
				// has left the kind of failure in the flags. Otherwise useRemote below syncs
				// archives against the cache before it records the remote manifest.
				if (remote == null) {
					// FAILED TO FETCH MANIFEST FROM SERVER

					if (cacheManifest == null) {
						cacheManifest = loadManifest(localManifestPath, "LOCAL");
					}

					if (cacheManifest != null && !FrameworkUtil.isEmpty(cacheManifest.offlineUrl)) {
						useCached(cacheManifest);
						return true;
					} else {
						// remote manifest answered 404 and nothing is cached
						if (this.flags.has(67108864) && cacheManifest == null) {
							useDefaultManifest();
							return true;
						} else {
							Log.e(OZTotoWebView.TAG, "[ERROR] Remote Manifest failed.");
							return false;
						}
					}
				} else {
					// UPDATE CACHE AND USE REMOTE MANIFEST
					useRemote(remote, cacheManifest, false);
					return true;
				}
			}
		} catch (Throwable th) {
			// Any failure in syncing, unzipping or parsing ends here, so a partly applied sync
			// leaves the manifest field unset.
			this.flags.set(268435456);
			th.printStackTrace();

			return false;
		}
	}

	private String getPackageInfoPath() {
		// asset listing each package's domain and id
		return "toto/packageinfo.js";
	}

	/**
	 * syncArchive rewrites this file after a complete sync.
	 */
	private String getManifestPath() {
		return FrameworkUtil.getTotoDir() + "/" + "toto.manifest.js";
	}

	/**
	 * Runs the same remote step as update(), but for a cache that has an online URL. When the
	 * fetch fails, it keeps the cache only if the cache has an offline URL and either an asset
	 * package was resolved or the server did not answer 404. A 404 with no resolved package uses
	 * the default manifest even when a usable cache exists.
	 */
	private boolean resolveRemote(AppManifest cacheManifest, String cacheManifestPath) {
		if (FrameworkUtil.isNetworkAvailable(DisplayInfo.activity)) {
			// SUCCEEDED NETWORK CHECK

			try {
				String remoteManifestPath = getRemoteManifestPath();
				this.flags.set(32);
				AppManifest remote = loadManifest(remoteManifestPath, "REMOTE");
				if (remote == null) {

					if (cacheManifest == null) {
						cacheManifest = loadManifest(cacheManifestPath, "LOCAL");
					}

					boolean hasLocal = cacheManifest == null ? false : (!FrameworkUtil.isEmpty(cacheManifest.offlineUrl));
					boolean isLocalLoaded = this.flags.has(1048576);
					boolean isFileNotFound = this.flags.has(67108864);

					// Example: a 404 with no resolved package gives the default manifest, while a
					// 404 with a resolved package and no offline URL in the cache ends in failure.
					if (hasLocal && (isLocalLoaded || !isFileNotFound)) {
						useCached(cacheManifest);
						return true;
					} else {
						if (isFileNotFound && !isLocalLoaded) {
							useDefaultManifest();
							return true;
						} else {
							Log.e(OZTotoWebView.TAG, "[ERROR] Local Manifest failed.");
							return false;
						}
					}
				} else {
					useRemote(remote, cacheManifest, false);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			if (cacheManifest != null && !FrameworkUtil.isEmpty(cacheManifest.offlineUrl)) {
				useCached(cacheManifest);
				return true;
			} else {
				// Offline with no usable cache: sets the bit that getStatusCode maps, like 32, to
				// "1001".
				this.flags.set(16777216);
				return false;
			}
		}
	}


	/**
	 * Returns the package info asset as UTF-8 text, or null when it can't be opened or read.
	 */
	public String readPackageInfo(){
		try {
			InputStream in = webView.getActivity().getResources().getAssets().open(getPackageInfoPath());
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            return new String(buffer, "UTF-8");
		} catch (IOException e) {
            e.printStackTrace();
            return null;
		}
	}

	/**
	 * Expects a "package" array of objects with "domain" and "id". One trailing slash is cut from
	 * each domain before a case-insensitive match with the data path, and the last matching entry
	 * wins. With no match the result is "toto/", which update() recognises through the full
	 * manifest path.
	 */
	private String getPackageDirectory() throws JSONException {
		String result = "";

		JSONObject obj = new JSONObject(readPackageInfo());
        JSONArray packageArray = obj.getJSONArray("package");

        for (int index = 0 ; index < packageArray.length() ; index++) {
			JSONObject packageObject = packageArray.getJSONObject(index);
			String domain = packageObject.get("domain").toString();
			String id = packageObject.get("id").toString();

			// domain normalize
			int slashIndex = domain.lastIndexOf("/");
			if (slashIndex == domain.length()-1) {
				domain = domain.substring(0, slashIndex);
			}

			// select the id whose domain matches the data path
			if (domain.equalsIgnoreCase(DisplayInfo.getDataPath())) {
				result = id;
			}
		}

		if (result.equalsIgnoreCase("")) System.out.println("URL file not found error : "+DisplayInfo.getDataPath());
		return "toto"+"/"+result;
	}

	/**
	 * The server copy sits directly under the data path and is fetched by loadManifest with the
	 * REMOTE source.
	 */
	private String getRemoteManifestPath() {
		return DisplayInfo.getDataPath() + "/" + "toto.manifest.js";
	}

	/**
	 * ASSETS opens and closes the asset, and LOCAL checks the file. REMOTE, an unknown source, an
	 * empty path and any error all give false.
	 */
	private boolean exists(String path, String source) {
		if (FrameworkUtil.isEmpty(path)) {
			return false;
		}

		try {
			if (source.equals("ASSETS")) {
				webView.getActivity().getResources().getAssets().open(path).close();
				return true;
			} else if (source.equals("LOCAL")) {
				return new File(path).exists();
			} else if (source.equals("REMOTE")) {
				throw new Exception("not supported.");
			}
		} catch (Throwable th) {
			if (OZTotoWebView.getDebugMode()) {
				System.out.println(th.getLocalizedMessage());
			}
		}

		return false;
	}

	/**
	 * Returns null on any read, fetch or parse failure rather than throwing. For REMOTE it records
	 * why the fetch failed: a response code of -1 with an error, a 404, and anything else each set
	 * their own bit. The 404 bit is what later lets update() and resolveRemote choose the default
	 * manifest.
	 */
	private AppManifest loadManifest(String path, String source) {
		AppManifest manifest = new AppManifest();

		try {
			String json = null;

			if (source.equals("ASSETS")) {
				try {
					byte[] data = FrameworkUtil.readAll(webView.getActivity().getResources().getAssets().open(path));
					json = new String(data);
				} catch (Throwable th) {
					return null;
				}
			} else if (source.equals("LOCAL")) {
				InputStream stream = new FileInputStream(path);
				json = new String(FrameworkUtil.readAll(stream));
			} else if (source.equals("REMOTE")) {
				FrameworkUtil.FetchResult result = new FrameworkUtil.FetchResult();
				byte[] data = FrameworkUtil.fetchUrl(path, result);
				if (data == null) {
					if (result.hasError && result.responseCode == -1) {
						this.flags.set(33554432);
						return null;
					} else {
						if (result.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
							this.flags.set(67108864);
							return null;
						} else {
							this.flags.set(134217728);
							return null;
						}
					}
				}

				json = new String(data);
				// Marks a successful fetch; getStatusCode checks this bit.
				this.flags.set(16);
			}

			manifest.load(json, source);
			return manifest;
		} catch (Throwable th) {
			if (OZTotoWebView.getDebugMode()) {
				System.out.println(th.getLocalizedMessage());
				th.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * With no local manifest, every archive named by the new manifest is installed: fetched or
	 * read from the package assets, saved under archive, then unpacked. Otherwise archives are
	 * compared by version. Newer or new ones are copied again, ones missing from the new manifest
	 * have their folder removed, and if anything changed the cache folder is rebuilt. Example:
	 * local {a.zip:1, b.zip:2} and new {a.zip:2, c.zip:1} update a, add c and drop b. The new
	 * manifest becomes the cached one only when every copy and unzip succeeded.
	 */
	private void syncArchive(AppManifest localManifest, AppManifest remoteManifest, boolean network) throws IOException {
		Iterator<String> iterator = remoteManifest.archiveVersions.keySet().iterator();
		boolean needsFlatten = false;
		// Stays true only while every archive is written and unzipped; otherwise the manifest is
		// not recorded, so the archives are fetched again next time.
		boolean synced = true;

		if (localManifest == null) {
			while (iterator.hasNext()) {
				String key = iterator.next();
				// A refused name throws out of syncArchive rather than being skipped, which ends
				// the whole load.
				checkArchiveName(key);
				byte[] entry = null;
				String path = FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath())
						+ "/archive/" + key;

				try {
					if (network)
						entry = FrameworkUtil.downloadBytes(DisplayInfo.getDataPath() + "/" + key);
					else {
						entry = FrameworkUtil.readAll(webView.getActivity().getResources().getAssets()
								.open(getPackageDirectory() + "/" + key));
					}

				} catch (Throwable th) {
					// A failed fetch or read skips this archive but leaves synced false, so the
					// cached manifest is not rewritten.
					synced = false;
					continue;
				}

				if (entry != null) {
					(new File(path)).getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(path);
					fos.write(entry);
					fos.close();

					String flat = stripExtension(key);
					// The same zip is unpacked twice: once with the archive folder as target, and
					// once with the cache folder as target.
					synced &= unzip(FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath())
							+ "/archive/" + flat, null, path);
					// update cache.
					synced &= unzip(FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath()) + "/cache",
							flat, path);
				} else {
					synced = false;
				}
			}
		} else {
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (localManifest.archiveVersions.containsKey(key)) {

					// Versions are stored as Integer values. Only a strictly higher new version
					// triggers a copy, so equal or lower versions are kept.
					if (((Integer) remoteManifest.archiveVersions.get(key)).intValue()
							> ((Integer) localManifest.archiveVersions.get(key)).intValue()) {
						synced &= copyEntry(key, true, network);
						needsFlatten = true;
					}
				} else {
					synced &= copyEntry(key, true, network);
					needsFlatten = true;
				}
			}

			iterator = localManifest.archiveVersions.keySet().iterator();

			while (iterator.hasNext()) {
				String key = iterator.next();
				if (!remoteManifest.archiveVersions.containsKey(key)) {
					// With sync false copyEntry only deletes the extracted folder, and its result
					// doesn't affect synced.
					copyEntry(key, false, network);
					needsFlatten = true;
				}
			}

			// The cache is deleted and rebuilt from every archive subfolder rather than patched,
			// so removed archives vanish from it too.
			if (needsFlatten) {
				File cachePath = new File(FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath())
						+ "/cache");

				if (cachePath.exists()) {
					deleteRecursive(cachePath);
				}

				cachePath.mkdirs();

				File[] files = new File(FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath())
						+ "/archive").listFiles();
				File cacheDir = new File(FrameworkUtil.basePath + "/toto/"
						+ sanitizeUrl(DisplayInfo.getDataPath()) + "/cache");
				// dirOnly true keeps the saved zip files out of the cache, while every file inside
				// each extracted folder is still copied.
				for (File file : files) {
					if (file.isDirectory()) {
						copyRecursive(file, cacheDir, true);
					}
				}
			}
		}

		if (!synced) {
			return;
		}

		File manifestFile = new File(getManifestPath());
		if (!manifestFile.getParentFile().exists()) {
			manifestFile.getParentFile().mkdirs();
		}

		// Saves the raw JSON of the new manifest, so the next run compares archive versions
		// against it.
		remoteManifest.writeAndClose(new FileOutputStream(manifestFile), remoteManifest.rawJson);
	}

	private void syncFromAssets(AppManifest localManifest, AppManifest assetsManifest) throws IOException {
		syncArchive(localManifest, assetsManifest, false);
	}

	private void syncFromRemote(AppManifest localManifest, AppManifest remoteManifest) throws IOException {
		syncArchive(localManifest, remoteManifest, true);
	}

	/**
	 * Turns a data path into one folder name: scheme prefixes, colons, percent signs and dots are
	 * dropped and each slash becomes "_oz_", so "a.b:80/c" becomes "ab80_oz_c".
	 */
	public static String sanitizeUrl(String url) {
		return url.replace("http://", "").replace("https://", "").replace(":", "").replace("%", "").replace(".", "").replace("/", "_oz_");
	}

	/**
	 * With sync false it only removes the extracted folder of filename. With sync true it fetches
	 * the archive from the data path or reads it from the package assets, saves it under archive
	 * and unpacks it into the folder named by stripExtension. It returns false when no bytes were
	 * obtained or unzip fails. A JSONException from getPackageDirectory is printed and leads to
	 * false; any other failure, including a refused name, is rethrown unchecked through
	 * sneakyThrow.
	 */
	private boolean copyEntry(String filename, boolean sync, boolean network) {
		try {
			checkArchiveName(filename);
			String realname = stripExtension(filename);
			String realpath = FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath()) + "/archive/" + realname;

			File realfile = new File(realpath);
			if (realfile.exists()) {
				deleteRecursive(realfile);
			}

			if (sync) {
				realfile.mkdirs();
				String url = "";
				byte[] entry = null;

				if (network) {
					url = DisplayInfo.getDataPath() + "/" + filename;
					entry = FrameworkUtil.downloadBytes(url);
				} else {
					try {
						url = getPackageDirectory() +"/"+filename;
						entry = FrameworkUtil.readAll(webView.getActivity().getResources().getAssets().open(getPackageDirectory() + "/" + filename));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (entry == null) {
					System.out.println("URL file not found error : "+url);
					return false;
				}

				String written = FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath())
						+ "/archive/" + filename;

				new File(written).getParentFile().mkdirs();

				FileOutputStream fos = new FileOutputStream(written);
				fos.write(entry);
				fos.close();

				return unzip(FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath()) + "/archive/" + realname,
						null, written);
			}
			return true;
		} catch (Throwable th) {
			throw ManifestLoader.<RuntimeException>sneakyThrow(th);
		}
	}

	// Refuses an archive name whose file or folder would not lie inside the archive directory.
	private void checkArchiveName(String name) throws IOException {
		String dir = new File(FrameworkUtil.basePath + "/toto/" + sanitizeUrl(DisplayInfo.getDataPath()) + "/archive")
				.getCanonicalPath() + File.separator;
		// Canonical paths resolve ".." and links before the prefix test, and the separator
		// appended to dir keeps a sibling such as archive2 from passing. Example: "../x.zip"
		// resolves beside archive and is refused.
		if (!new File(dir + name).getCanonicalPath().startsWith(dir)
				|| !new File(dir + stripExtension(name)).getCanonicalPath().startsWith(dir)) {
			throw new IOException("Archive outside of target directory: " + name);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler asks for no throws
		// clause. The erased cast lets the original throwable propagate unchanged, and the return
		// type only lets callers write throw.
		throw (T) th;
	}

	// Returns false when the archive can't be read or written out whole; what it wrote is deleted.
	private synchronized boolean unzip(String outPath, String inPath, String zipPath) throws FileNotFoundException {

		// newpath is the folder cleared before extraction and deleted again on failure; the
		// entries themselves are written relative to outPath.
		String newpath = outPath + (inPath == null ? "" : "/" + inPath);

		File newPathFile = new File(newpath);
		if (newPathFile.exists()) {
			deleteRecursive(newPathFile);
		}

		newPathFile.getParentFile().mkdirs();
		zipPath = normalizePath(zipPath);
		outPath = normalizePath(outPath);

		long startTime = System.currentTimeMillis();

		byte data[] = new byte[8192];
		File file = new File(zipPath);
		// Opening the zip sits outside the try, so a missing zip throws FileNotFoundException to
		// the caller instead of returning false.
		FileInputStream fis = new FileInputStream(file);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry entry;
		FileOutputStream dest = null;

		try {
			String outDir = new File(outPath).getCanonicalPath();
			while ((entry = zis.getNextEntry()) != null) {
				String fullpath = entry.getName();
				fullpath = normalizePath(outPath + "/" + fullpath);
				File fullpath_file = new File(fullpath);
				String entryPath = fullpath_file.getCanonicalPath();
				// Each entry is resolved canonically and refused unless it is outDir or lies
				// inside it. A refusal aborts the whole extraction through the catch below.
				if (!entryPath.equals(outDir) && !entryPath.startsWith(outDir + File.separator)) {
					throw new IOException("Zip entry outside of target directory: " + entry.getName());
				}

				if (OZTotoWebView.getDebugMode()) {
					Log.d(OZTotoWebView.TAG, "unzip fullpath is " + fullpath);
				}

				// A directory entry is only created. A file entry gets its parent folders first,
				// since a zip need not list directories before their files.
				if (entry.isDirectory()) {
					fullpath_file.mkdirs();
					continue;
				} else {
					fullpath_file.getParentFile().mkdirs();
				}

				dest = new FileOutputStream(fullpath_file);
				int count;

				// read returns -1 at the end of the current entry, so this loop copies exactly one
				// entry through the 8 KB buffer.
				while ((count = zis.read(data)) != -1) {
					dest.write(data, 0, count);
				}

				dest.flush();

				if (dest != null) {
					dest.close();
				}
			}

			fis.close();
		} catch (Throwable th) {
			th.printStackTrace();
			// On any failure both the partial output and the saved zip are removed, so a later run
			// fetches the archive again.
			deleteRecursive(newPathFile);
			(new File(zipPath)).delete();
			return false;
		} finally {
			try {
				if (dest != null) {
					dest.close();
				}
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		long totalTime = System.currentTimeMillis() - startTime;

		if (OZTotoWebView.getDebugMode()) {
			System.out.println("Unzip Time Check :: >> " + totalTime / 1000 + "." + totalTime % 1000 + " sec. elapsed...");
		}
		return true;
	}

	/**
	 * Keeps the first character as is and rebuilds the rest from its non-empty segments, split on
	 * either kind of slash and joined by "/" with no trailing one. Example: "/a//b\c/" becomes
	 * "/a/b/c". The path must not be empty, since substring(0, 1) throws then.
	 */
	private String normalizePath(String path) {
		StringBuffer buffer = new StringBuffer(path.substring(0, 1));
		StringTokenizer tokenizer = new StringTokenizer(path.substring(1, path.length()), "/\\");

		while (tokenizer.hasMoreTokens()) {
			buffer.append(tokenizer.nextToken() + "/");
		}

		if (buffer.charAt(buffer.length() - 1) == '/') {
			int length = buffer.length();
			buffer.replace(length - 1, length, "");
		}

		return buffer.toString();
	}

	/**
	 * Deletes children depth first, since File.delete can't remove a non-empty folder, then
	 * deletes the folder itself. A plain file has no listing and is simply deleted. Failed deletes
	 * are ignored.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		File files[] = fileOrDirectory.listFiles();

		if (OZTotoWebView.getDebugMode()) {
			System.out.println("Cleaning out folder:" + fileOrDirectory.toString());
		}

		if (files != null) {
			for (File child : files) {
				if (child.isDirectory()) {
					if (OZTotoWebView.getDebugMode()) {
						System.out.println("Deleting file:" + child.toString());
					}
					deleteRecursive(child);
					child.delete();
				} else {
					child.delete();
				}
			}
		}

		fileOrDirectory.delete();
	}

	/**
	 * dirOnly applies only to src itself: a plain file at the top is skipped, while nested calls
	 * pass false so every file below a copied folder is copied. Missing target folders are created
	 * and existing files are overwritten.
	 */
	public void copyRecursive(File src, File dest, boolean dirOnly) throws IOException {
		if (src.isDirectory()) {
			if (!dest.exists()) {
				dest.mkdirs();
				System.out.println("Directory copied from " + src + "  to " + dest);
			}

			String files[] = src.list();
			for (String file : files) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				copyRecursive(srcFile, destFile, false);
			}
		} else if (dirOnly) {
			return;
		} else {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);

			byte[] buffer = new byte[4096];
			int length;

			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();
			System.out.println("File copied from " + src + " to " + dest);
		}
	}

	/**
	 * Drops the text after the last dot, unless that dot is the first character, then flattens the
	 * rest. Example: "/a/b.zip" becomes "/a/b" and then "a_oz_b", while ".zip" keeps its dot.
	 */
	private String stripExtension(String str) {
		String x = str;
		int pos = str.lastIndexOf(".");
		if (pos > 0) {
			x = str.substring(0, pos);
		}

		return toFlatName(x);
	}

	/**
	 * Leading slashes are removed first, so a flattened name never starts with "_oz_".
	 */
	private String toFlatName(String str) {
		String x = str;
		while (x.startsWith("/")) {
			x = x.substring(1);
		}

		return x.replaceAll("/", "_oz_");
	}

	/**
	 * False until doInBackground has created the flags.
	 */
	public boolean isLoaded() {
		return this.flags != null && this.flags.has(1073741824);
	}

	/**
	 * Returns null while isLoaded is false. Otherwise the first matching test wins: the 512 bit,
	 * set when a package manifest asset exists, outranks a successful fetch (16), which outranks a
	 * fetch attempt or failed network check. An empty string means no test matched.
	 */
	public String getStatusCode() {
		String statusCode = null;

		if (isLoaded()) {
			if (this.flags.has(512)) {
				statusCode = "1103";
			} else if (this.flags.has(3145728)) {
				statusCode = "1101";
			} else if (this.flags.has(16)) {
				statusCode = "1102";
			} else if (this.flags.has(32) || this.flags.has(16777216)) {
				statusCode = "1001";
			} else {
				statusCode = "";
			}
		}

		return statusCode;
	}

	/**
	 * Used for an offline-only asset manifest. Like useCached, it marks the manifest as schema 2
	 * from LOCAL, and it differs only in the flag bits it sets.
	 */
	private void useLocal(AppManifest manifest) {
		this.flags.set(3840);
		manifest.schemaVersion = 2;
		manifest.source = "LOCAL";
		this.manifest = manifest;
	}

	private void useCached(AppManifest manifest) {
		this.flags.set(15);
		manifest.schemaVersion = 2;
		manifest.source = "LOCAL";
		this.manifest = manifest;
	}

	/**
	 * flatten true skips the archive sync, as for the default manifest. Otherwise archives and the
	 * cached manifest are updated first, and an IOException leaves the manifest field unset.
	 */
	private void useRemote(AppManifest manifest, AppManifest cacheManifest, boolean flatten) throws IOException {
		if (!flatten) {
			syncFromRemote(cacheManifest, manifest);
		}

		this.flags.set(240);
		manifest.schemaVersion = 1;
		manifest.source = "REMOTE";
		this.manifest = manifest;
	}

	/**
	 * Builds a manifest with an empty online home and a hidden navigator with settings off. It is
	 * recorded without syncing archives or writing the cache file.
	 */
	private void useDefaultManifest() throws IOException, JSONException {
		AppManifest manifest = new AppManifest();
		manifest.load("{ \"home\" : {" + " \"online\" : \"\""
				+ "  }" + ", \"navigator\" : {" + " \"visible\" : false" + "," + " \"setting\" : false" + "}"
				+ "}", "REMOTE");
		if (manifest != null) {
			useRemote(manifest, null, true);
		}
	}

}

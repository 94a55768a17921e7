/*
 * Gives script read access to files under the export directory, as a stream, as a byte size or as
 * Base64 text. Every method first sends its path through resolveExportFile, which returns null for
 * any path that resolves outside that directory.
 */
package oz.toto.framework.js;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.Base64Coder;
import oz.toto.framework.util.FrameworkUtil;

public class OZExportData extends OZTotoObject {

	public OZExportData(){}
	
	/**
	 * Canonical paths collapse ".." and links before the prefix check; with base /x/export,
	 * "a/b.pdf" passes, while "../c" and a sibling such as /x/export2 fail, the latter because of
	 * the added separator.
	 */
	private static File resolveExportFile(String path) throws IOException {
		File base = new File(FrameworkUtil.getExportDir()+"/").getCanonicalFile();
		File file = new File(FrameworkUtil.getExportDir()+"/"+path).getCanonicalFile();
		String basePath = base.getPath();
		if(!basePath.endsWith(File.separator)) basePath += File.separator;
		if(!file.equals(base) && !file.getPath().startsWith(basePath)) return null;
		return file;
	}
	
	public InputStream getInputStream(String exportPath){
		try {
			File f = resolveExportFile(exportPath);
			// Missing files, rejected paths and IO errors all give null rather than an exception.
			if(f == null || !f.exists()) return null;
			return new FileInputStream(f);	
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns -1 when the file is missing, rejected, or cannot be opened.
	 */
	public int size(String path) {
		RandomAccessFile raFile = null;
		
		try {
			File file = resolveExportFile(path);
			if(file == null || !file.exists()) return -1;
			raFile = new RandomAccessFile(file, "r");
			return (int)raFile.length();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(raFile != null) {
				try { raFile.close(); } catch(Exception ig) {}
			}
		}
		
		return -1;
	}
	
	/**
	 * Reads the whole file in a single call and returns it as unwrapped Base64; missing, rejected
	 * or unreadable files give an empty string.
	 */
	public String data(String path) {
		RandomAccessFile raFile = null;
		String data = "";
		
		try {
			File file = resolveExportFile(path);
			if(file == null || !file.exists()) return "";
			raFile = new RandomAccessFile(file, "r");
			byte [] buf = new byte[(int)raFile.length()];

			raFile.read(buf);
			data = Base64Coder.encode(buf, Base64Coder.NO_WRAP);
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(raFile != null) {
				try { raFile.close(); } catch(Exception ig) {}
			}
		}
		
		return data;
		
	}
}

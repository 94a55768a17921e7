package oz.toto.framework.js;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.FrameworkUtil;

public class OZTotoStorage extends OZTotoObject{
    public static final String PROTOCOL_OZSTORAGE = "ozstorage://";
    public static final int STORAGE_TYPE_NORMAL = 100;
    public static final int STORAGE_TYPE_SECURE = 200;
    /**
     * STORAGE_TYPE_NORMAL or STORAGE_TYPE_SECURE selects the base folder in categoryPath; any
     * other value yields a null path.
     */
    private int storageType;
        
    public OZTotoStorage(){
        setStorageType(STORAGE_TYPE_NORMAL);
    }
    
    /**
     * Package-private, so only code in this package can pick the secure type.
     */
    OZTotoStorage(int storageType){
        setStorageType(storageType);
    }    

    /**
     * @param storageType the storageType to set
     */
    private void setStorageType(int storageType) {
        this.storageType = storageType;
    }
    
    /**
     * @return the storageType
     */
    private int getStorageType() {
        return storageType;
    }
    
    boolean isSecure(){
        return getStorageType() == STORAGE_TYPE_SECURE;
    }
    
    /**
     * Null when the category or the plain-named key file is missing; bytes are decoded as UTF-8
     * after decrypt.
     */
    public String get(String category, String key){
        String result = null;
        byte[] bytes = readBytes(category, key);
        if( bytes != null ){
            try{
                result = new String(bytes, "UTF-8");
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Reads only the plain-named file, so content saved by putHTTP under the download prefix is
     * not returned here.
     */
    byte[] readBytes(String category, String key){
        byte[] result = null;
        if( containsCategory(category) ){
            File keyFile = keyFileOf(category, key);
            if( keyFile.exists() ){
                try {
                    result = decrypt(FrameworkUtil.readAll(new FileInputStream(keyFile)));
                } catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    protected byte[] encrypt(byte[] data){
        return data;
    }
    
    protected byte[] decrypt(byte[] data){
        return data;
    }
    
    /**
     * Returns only the category and key names, not the content, and only when the plain-named file
     * exists.
     */
    public JSONObject data(String category, String key){
        JSONObject jo = null;
        File categoryDir = categoryDir(category);
        if( !categoryDir.exists() || !categoryDir.isDirectory() )
            return null;
        
        File keyFile = keyFileOf(category, key);
        if( !keyFile.exists() )
            return null;
        
        try{
            jo = new JSONObject();
            jo.put("category", category);
            jo.put("key", key);
        }catch(Exception e){
            e.printStackTrace();
            jo = null;
        }
        return jo;
    }

    public void put(String category, String key, String data){
        // Both name variants are removed first so a stale download copy does not outlive the new
        // value; the plain file is then recreated and written with encrypt applied.
        ensureCategory(category);
        if( this.contains(category, key) )
            remove(category, key);
        
        try{
            File keyFile = keyFileOf(category, key);
            if( keyFile.exists() )
                keyFile.delete();
            keyFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(keyFile);
            try{
                fos.write(encrypt(data.getBytes("UTF-8")));
            }finally{
                fos.close();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs on a new thread: data is the URL passed to fetchUrl, and the raw response is saved
     * without encrypt under the download-prefixed name. The script callback is sent in every case,
     * with path left empty when nothing was written; an empty or null key skips the fetch.
     */
    public void putHTTP(final String category, final String key, final String data){
        new Thread(new Runnable(){
            @Override
            public void run(){
                String path = "";
                FrameworkUtil.FetchResult result = new FrameworkUtil.FetchResult();
                
                if( key != null && !key.isEmpty() ){
                    byte[] httpResult = FrameworkUtil.fetchUrl(data, result);
                    if( httpResult != null && !result.hasError ){
                        FileOutputStream fos = null;
                        try{
                            // A name outside the storage folder is refused and reported as a failure.
                            ensureCategory(category);
                            if( contains(category, key) )
                                remove(category, key);

                            File keyFile = getKeyFile(category, key, true);
                            fos = new FileOutputStream(keyFile);
                            fos.write(httpResult);
                            // Absolute location reported in the callback; it stays empty on any
                            // failure.
                            path = keyFile.toString();
                        }catch (IOException | IllegalArgumentException e) {
                            e.printStackTrace();
                            result.hasError = true;
                        }finally{
                            if( fos != null ){
                                try{
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }                            
                            }
                        }
                    }
                }
                
                final String original =
                        "OZTotoFramework.prototype.__dispatchCallback__(\"OZTotoStorage.putHTTP.event\""
                        + ", {"
                        + "result : \"%s\""
                        + ", category : \"%s\""
                        + ", key : \"%s\""
                        + ", url : \"%s\""
                        + ", path : \"%s\""
                        + "}"
                        + ", 1"
                        + ");";
                
                // Every string is escaped so quotes or newlines in names or the URL cannot break
                // the generated script.
                __runtime__().eval(
                        String.format(
                            original                            
                            , result.hasError ? "fail":"success"
                            , escapeForScript(category)
                            , escapeForScript(key)
                            , escapeForScript(data)
                            , escapeForScript(path)
                            ) );                
            }
        }).start();
    }
    
    // Escapes text for use inside a double-quoted script string literal
    private static String escapeForScript(String text){
        if( text == null )
            return null;
        // Backslashes must be doubled before quotes are escaped, or the backslash added before a
        // quote would be doubled too.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * Prefers the downloaded file, then the plain one, and returns an empty string if neither is a
     * regular file; names outside storage throw from getKeyFile.
     */
    public String getFilePath(String category, String key){
        String path = "";
        File keyFile = getKeyFile(category, key, true);
        if( keyFile.exists() && keyFile.isFile() ){
            path = keyFile.toString();
        }else{
            keyFile = getKeyFile(category, key, false);
            if( keyFile.exists() && keyFile.isFile() ){
                path = keyFile.toString();
            }
        }
        return path;
    }

    public void remove(String category, String key){
        if( contains(category, key) ){
            // Deletes the plain and the download-prefixed file, whichever exist.
            for( String keyVariant : keyNameVariants(key) ){
                File keyFile = keyFileOf(category, keyVariant);
                if( keyFile.exists() )
                    keyFile.delete();
            }
        }
    }

    public boolean contains(String category, String key){
        // A null or empty key never matches; otherwise either name variant counts.
        if( !containsCategory(category) || key == null || key.isEmpty() )
            return false;
        
        for( String keyVariant : keyNameVariants(key) ){
            File keyFile = keyFileOf(category, keyVariant);
            if( keyFile.exists() )
                return true;
        }
        return false;
    }
    
    public String[] listCategories(){
        String storageDir = FrameworkUtil.getStorageDir();
        
        // For normal storage this resolves to the root itself; for secure storage to the
        // _secure.oz_ folder.
        File storageFile = 
                new File(
                        String.format(
                                "%s/%s", 
                                storageDir, 
                                (isSecure() ? "_secure.oz_":"") ));
        
        if( !storageFile.exists() || !storageFile.isDirectory() )
            return new String[0];
        
        return storageFile.list(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {
                // Normal listings hide the _secure.oz_ folder so it does not show up as a
                // category; dot-named entries and plain files are skipped as well.
                return (!isSecure() && filename.equals("_secure.oz_")) ? false : (!filename.startsWith(".") && (new File(dir.getAbsolutePath() + "/" + filename)).isDirectory());
            }
        });        
    }
    
    public String[] listKeys(String category){
        String[] result = null;
        File categoryDir = categoryDir(category);
        if( !categoryDir.exists() || !categoryDir.isDirectory() )
            return new String[0];
        
        String[] keys = categoryDir.list(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.startsWith(".");
            }
        });
        
        // remove prefix
        result = new String[keys.length];
        // A key stored both ways appears twice: files photo and _download.oz_photo both list as
        // photo.
        for(int i=0; i < keys.length; i++)
            result[i] = isDownloadName(keys[i]) ? stripDownloadPrefix(keys[i]) : keys[i];
        return result;        
    }
    
    public boolean containsCategory(String category){
        File categoryDir = categoryDir(category);
        return (categoryDir.exists());
    }
    
    public void removeCategory(String category){
        File categoryDir = categoryDir(category);
        if( !categoryDir.exists() )
            return;
        
        // Keys are removed first because File.delete only removes an empty directory; dot-named
        // files are not listed, so they would keep the directory in place.
        for( String key : listKeys(category) )
            remove(category, key);
        
        categoryDir.delete();
    }    

    private static File categoryDirFor(String category, int storageType){
        return new File(categoryPath(category, storageType));
    }
    
    private File categoryDir(String category){
        return categoryDirFor(category, getStorageType());
    }
    
    /**
     * Rejects categories that escape the base, e.g. ../other, and the empty category, whose path
     * is the base itself. Normal storage compares against the root with a trailing slash, secure
     * storage against the _secure.oz_ folder.
     */
    private static String categoryPath(String category, int storageType){
        String p = null;
        switch( storageType ){
            case STORAGE_TYPE_NORMAL:
                p = String.format("%s/%s", FrameworkUtil.getStorageDir(), category);
                p = requireInside(String.format("%s/", FrameworkUtil.getStorageDir()), p);
                break;
            case STORAGE_TYPE_SECURE:
                p = String.format("%s/%s/%s", FrameworkUtil.getStorageDir(), "_secure.oz_", category );
                p = requireInside(String.format("%s/%s", FrameworkUtil.getStorageDir(), "_secure.oz_"), p);
                break;
        }
        return p;
    }
    
    /**
     * The key is checked against its category folder, so a key such as sub/file is allowed while
     * ../x is refused.
     */
    private static String keyPath(String category, String key, boolean isDownload, int storageType){
        String base = categoryPath(category, storageType);
        String p = String.format("%s/%s", base, (isDownload ? addDownloadPrefix(key):key) );
        return base != null ? requireInside(base, p) : p;
    }
    
    // Returns path if it names an entry below base, otherwise throws IllegalArgumentException
    private static String requireInside(String base, String path){
        try{
            String basePath = new File(base).getCanonicalPath();
            // The separator suffix keeps a sibling such as /data/app2 from matching base
            // /data/app, and the length check rejects the base itself.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            String childPath = new File(path).getCanonicalPath();
            if( childPath.startsWith(prefix) && childPath.length() > prefix.length() )
                return path;
        }catch(IOException e){
            // A canonicalization failure falls through to the throw, so a path that cannot be
            // resolved is refused.
            e.printStackTrace();
        }
        throw new IllegalArgumentException("Path outside storage: " + path);
    }
    
    /**
     * Plain-name file; contains and remove pass each name variant through it.
     */
    File keyFileOf(String category, String key){
        return getKeyFile(category, key, false);
    }
    
    static File keyFile(String category, String key, boolean isDownload, int storageType){
        return new File(keyPath(category, key, isDownload, storageType));
    }
    
    protected File getKeyFile(String category, String key, boolean isDownload){
        return keyFile(category, key, isDownload, getStorageType());
    }
    
    private void ensureCategory(String category){
        File categoryDir = categoryDir(category);
        if( !categoryDir.exists() )
            categoryDir.mkdirs();
    }
    
    /**
     * Always resolves in normal storage with the given download flag; convertOZStoragePath relies
     * on this.
     */
    private static String keyPathString(String category, String key, boolean isDownload){
        return keyFile(category, key, isDownload, STORAGE_TYPE_NORMAL ).toString();
    }
    
    private static boolean isDownloadName(String fileName){
        return fileName.startsWith("_download.oz_");
    }
    
    private static String stripDownloadPrefix(String fileName){
        return fileName.substring("_download.oz_".length());
    }
    
    private static String addDownloadPrefix(String fileName){
        return "_download.oz_" + fileName;
    }
    
    /**
     * Null or empty names are returned as they are; otherwise the prefix is added or removed.
     */
    private static String toggleDownloadPrefix(String fileName){
        return fileName == null || fileName.isEmpty() ? 
                fileName :
                    (
                        isDownloadName(fileName) ?
                                stripDownloadPrefix(fileName)
                                : addDownloadPrefix(fileName)
                     );
    }
    
    /**
     * Exactly two names: the key as given and its toggled form, e.g. photo gives photo and
     * _download.oz_photo.
     */
    private static String[] keyNameVariants(String key){
        return new String[]{
            key
            , toggleDownloadPrefix(key)
        };
    }
    
    public static boolean isOZStoragePath(String url){
        return (url != null && !url.isEmpty() && url.toLowerCase().startsWith(PROTOCOL_OZSTORAGE));
    }
    
    public static String[] getCategoryAndKeyFromOZStoragePath(String url){
        String categoryName = url;
        String keyName = url;
        
        if( isOZStoragePath(url) ){
            String ozNameTmp = url.substring(PROTOCOL_OZSTORAGE.length());
            int slashIdx = ozNameTmp.indexOf("/");
            if( slashIdx > 0 ){
                categoryName = ozNameTmp.substring(0, slashIdx);
                keyName = ozNameTmp.substring(slashIdx+1);
            }
        }
        return new String[]{categoryName, keyName};
    }
    
    public static String convertOZStoragePath(String url){
        String result = url;
        String[] info = getCategoryAndKeyFromOZStoragePath(url);
        // info[0] differs from url only when a category was split off; then the URL maps to the
        // download-prefixed file in normal storage, e.g. storage root/docs/_download.oz_a.pdf, and
        // otherwise the input is returned unchanged.
        if( url != null && !url.equals(info[0]) ){
            result = keyPathString(info[0], info[1], true);
        }
        return result;
    }
    
}

/*
 * Parses a JSON manifest into public fields: the home entry's online and offline URLs, two
 * navigator flags, a framework string, and a map from archive name to version. The constructor
 * sets defaults, and load overwrites them from the JSON while keeping the raw text, the parsed
 * object and the given source string. writeAndClose writes a string to a stream and closes the
 * stream in a finally block.
 */
package oz.toto.framework;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.util.FrameworkUtil;

public class AppManifest
{
    public String  onlineUrl;
    public String  offlineUrl;
    public boolean visible;
    public boolean settingEnabled;
    public String  framework;
    public int     schemaVersion;
    public String  source;
    public HashMap archiveVersions;
    public String  rawJson;
    
    JSONObject home;
    public JSONObject manifest;
    JSONObject navigator;

    /**
     * These defaults stay when the manifest has no navigator section; load never reads
     * schemaVersion, so it stays 1.
     */
    public AppManifest()
    {
        visible        = true;
        settingEnabled = false;
        framework      = "";
        schemaVersion  = 1;
        source         = null;
        archiveVersions = new HashMap();
        rawJson        = "";
    }
    
    /**
     * Throws JSONException when the text is not a JSON object or has no "home" object; rawJson and
     * source are set before parsing, so they hold the new values even then. Errors inside the
     * navigator and archives sections are swallowed, so the rest still loads.
     */
    public void load(String json, String source) throws JSONException
    {
        rawJson  = json;
        this.source = source;
        manifest = new JSONObject(rawJson);
        home     = manifest.getJSONObject("home");
        
        // parsing
        onlineUrl  = FrameworkUtil.optString(home, "online");
        offlineUrl = FrameworkUtil.optString(home, "offline");
        
        // parse manifest
        if (manifest.has("navigator"))
        {
            try { 
                navigator = manifest.getJSONObject("navigator"); 
            } catch(Exception e) {}
            
            if ( navigator != null )
            {
                // visible
                visible = FrameworkUtil.optBoolean(navigator, "visible", visible);

                // settingEnabled
                settingEnabled = FrameworkUtil.optBoolean(navigator, "setting", settingEnabled);
            }
        }
        
        if ( manifest.has("archives"))
        {
            // archive version
            JSONArray archives = null;
            try { 
                archives = manifest.getJSONArray("archives");
            } catch(Exception e) {}          
            
            try {
            if ( archives != null && archives.length() > 0)
            {
                for ( int i = 0; i < archives.length(); i++ )
                {
                    // An entry whose object, name or version can't be read is skipped on its own,
                    // without stopping the loop.
                    try {
                        JSONObject archive = archives.getJSONObject(i);
                        
                        try {
                            String   name    = archive.getString("name");
                            int      version = archive.getInt("version");
                            
                            // A repeated name overwrites the earlier entry, so the last one wins;
                            // the version is stored boxed as an Integer.
                            archiveVersions.put(name, version);
                        } catch(Exception e) {}                        
                    } catch(Exception e) {}
                }            
            }
            } catch(Exception e) {}
        }
        
        // parse manifest framework
        framework = FrameworkUtil.optString(manifest, "framework", "");
    }
    
    /**
     * Uses the platform default charset; an IOException is printed rather than thrown, and errors
     * from close are ignored.
     */
    public void writeAndClose(OutputStream os, String json)
    {
        try { 
            os.write(json.getBytes());
        } catch (IOException e) 
        {
            e.printStackTrace();
        } finally {
            if ( os != null )
                try{ os.close(); } catch(Exception e2) {}
        }            
    }
}

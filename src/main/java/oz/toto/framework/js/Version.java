/*
 * Builds one text line from the engine, script and app version fields; AppVersion starts empty
 * and, being public and static, can be assigned at run time.
 */
package oz.toto.framework.js;

public class Version
{
	public static String getVersionStr()
	{
		return "OZToto EngineVersion="
				+ EngineVersion + ", ScriptVersion="
				+ ScriptVersion + ", AppVersion="
				+ AppVersion;
	}
	
	public static String EngineVersion = "2.0.0.3";
	public static String ScriptVersion = "2.0.0.3";
	public static String AppVersion = "";
}

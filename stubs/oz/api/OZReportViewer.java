/*
 * Stand-in for the report-viewer SDK's viewer: the calls this project makes on it.
 */
package oz.api;

import android.app.Activity;
import android.content.Intent;

public interface OZReportViewer {
	void dispose();
	void CreateReportEx(String param, String data);
	void NewReport(String param, String data);
	void ReBind(int index, String name, String value);
	void ReBind(int index, String name, String value, String extra, boolean parentend);
	String GetInformation(String param);
	void Script(String param);
	int ScriptEx(String script, String option, String type);
	void setHelpURL(String url);
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	boolean Document_SetChartStyle(String xml);
	boolean Document_PingOZServer(String url);
	boolean Document_PingOZServer(String url, int timeout);
	String Document_GetGlobal(String name);
	String Document_GetGlobal(String name, int docIndex);
	boolean Document_SetGlobal(String name, String value);
	boolean Document_SetGlobal(String name, String value, int docIndex);
	String Document_GetTitle();
	float Document_GetPaperWidth();
	float Document_GetPaperHeight();
	String Document_TriggerExternalEvent(String... args);
	String Document_TriggerExternalEventByDocIndex(int docIndex, String... args);
	String Document_TriggerLocationUpdated(String location, String data);
	String Document_TriggerLocationUpdatedByDocIndex(int docIndex, String location, String data);
}

/*
 * Stand-in for the report-viewer SDK's viewer, which renders reports natively. This one shows a
 * plain view in its parent, keeps what the calls set and answers from that state; it renders no
 * report.
 */
package oz.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class OZReportViewerImpl implements OZReportViewer {
	private final ViewGroup parent;
	private final TextView view;
	private final OZReportCommandListener listener;
	private final HashMap<String, String> information = new HashMap<String, String>();
	private final HashMap<String, String> globals = new HashMap<String, String>();
	private OZReportCustomUICheckListener customUICheckListener;

	OZReportViewerImpl(ViewGroup parent, OZReportCommandListener listener, String params) {
		this.parent = parent;
		this.listener = listener;
		information.put("params", params);
		view = new TextView(parent.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		view.setTextColor(Color.BLACK);
		parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setCustomUICheckListener(OZReportCustomUICheckListener listener) {
		customUICheckListener = listener;
	}

	public void dispose() {
		parent.removeView(view);
	}

	public void CreateReportEx(String param, String data) {
		information.put("title", param);
		information.put("data", data);
		view.setText(param);
		listener.OZReportChangeCommand("0");
		listener.OZPageBindCommand("0", "1");
	}

	public void NewReport(String param, String data) {
		CreateReportEx(param, data);
	}

	public void ReBind(int index, String name, String value) {
		information.put(name, value);
	}

	public void ReBind(int index, String name, String value, String extra, boolean parentend) {
		information.put(name, value);
	}

	public String GetInformation(String param) {
		String value = information.get(param);
		return value == null ? "" : value;
	}

	public void Script(String param) {
		information.put("script", param);
	}

	public int ScriptEx(String script, String option, String type) {
		information.put("script", script);
		return 1;
	}

	public void setHelpURL(String url) {
		information.put("helpurl", url);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		information.put("activityresult", String.valueOf(requestCode));
	}

	public boolean Document_SetChartStyle(String xml) {
		information.put("chartstyle", xml);
		return true;
	}

	public boolean Document_PingOZServer(String url) {
		return Document_PingOZServer(url, 5000);
	}

	public boolean Document_PingOZServer(String url, int timeout) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			int code = connection.getResponseCode();
			connection.disconnect();
			return code > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public String Document_GetGlobal(String name) {
		return globals.get(name);
	}

	public String Document_GetGlobal(String name, int docIndex) {
		return globals.get(name);
	}

	public boolean Document_SetGlobal(String name, String value) {
		globals.put(name, value);
		return true;
	}

	public boolean Document_SetGlobal(String name, String value, int docIndex) {
		return Document_SetGlobal(name, value);
	}

	public String Document_GetTitle() {
		return GetInformation("title");
	}

	public float Document_GetPaperWidth() {
		return 0;
	}

	public float Document_GetPaperHeight() {
		return 0;
	}

	public String Document_TriggerExternalEvent(String... args) {
		return "";
	}

	public String Document_TriggerExternalEventByDocIndex(int docIndex, String... args) {
		return "";
	}

	public String Document_TriggerLocationUpdated(String location, String data) {
		return "";
	}

	public String Document_TriggerLocationUpdatedByDocIndex(int docIndex, String location, String data) {
		return "";
	}
}

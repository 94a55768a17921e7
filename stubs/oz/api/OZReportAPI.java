/*
 * Stand-in for the report-viewer SDK's entry point: it creates the plain viewer of
 * OZReportViewerImpl in the given parent.
 */
package oz.api;

import android.view.ViewGroup;

public class OZReportAPI {
	public static OZReportViewer createViewer(ViewGroup parent, OZReportCommandListener listener, String params, String paramsEx) {
		return new OZReportViewerImpl(parent, listener, params);
	}
}

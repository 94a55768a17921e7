/*
 * Stand-in for the report-viewer SDK's command listener (the real SDK is proprietary and served by
 * no registry). It holds only the callbacks this project overrides, each doing nothing or giving
 * the neutral answer.
 */
package oz.api;

public class OZReportCommandListener {
	public void OZUserActionCommand(String actiontype, String attr) {}
	public void OZProgressCommand(String step, String state, String reportname) {}
	public void OZPrintCommand(String msg, String code, String reportname, String printer_name, String print_copy,
			String print_pages, String print_range, String username, String printer_driver_name, String print_pages_range) {}
	public void OZPostCommand(String cmd, String msg) {}
	public void OZMailCommand(String code) {}
	public void OZLinkCommand(String docindex, String componentname, String usertag, String uservalue, String mousebutton) {}
	public void OZExportCommand(String code, String path, String filename, String pagecount, String filepaths) {}
	public void OZExitCommand() {}
	public void OZErrorCommand(String code, String message, String detailmessage, String reportname) {}
	public void OZCommand(String code, String parameters) {}
	public void OZBankBookPrintCommand(String jsondata) {}
	public String OZUserEvent(String param1, String param2, String param3, String docIdx) { return ""; }
	public boolean OZWillChangeIndex_Paging(int newIndex, int oldIndex) { return true; }
	public void OZReportChangeCommand(String docIndex) {}
	public void OZPageBindCommand(String docIndex, String pageCount) {}
	public void OZPageChangeCommand(String docIndex) {}
	public void OZTextBoxCommand(OZRTextBoxCmd textBoxCmd, int retVal) {}
	public boolean OZGestureRecognizerShouldCancelEvent(String eventName) { return false; }
	public boolean OZTextRecognizerShouldEvent(String eventName) { return false; }
	public String OZTextRecognizerEvent(String param) { return ""; }
}

/*
 * Forwards report viewer callbacks to the OZViewer as events named after each method. Each event
 * packs the arguments into a JSONObject whose keys are mostly the argument names in lowercase.
 * Most handlers print and swallow exceptions, so a failed dispatch does not reach the caller.
 * OZWillChangeIndex_Paging is the one callback that waits for an answer: it clears the runtime's
 * event result, dispatches, then polls for the script's reply. Keyboard events show or hide the
 * navigator, and the text recognizer callbacks go to the web view's listener when one is set.
 */
package oz.toto.framework;

import org.json.JSONObject;

import oz.api.OZRTextBoxCmd;
import oz.api.OZReportCommandListener;
import oz.toto.framework.js.OZViewer;

public class ViewerEventBridge extends OZReportCommandListener {

	OZViewer viewer = null;
	/**
	 * This starts true, so the first keyboard-closed event shows the navigator even if no
	 * keyboard-open event hid it.
	 */
	boolean navigatorHidden = true;
	
	public ViewerEventBridge(OZViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void OZUserActionCommand(String actiontype, String attr) {
		try {
			JSONObject data = new JSONObject();
			data.put("actiontype", actiontype);
			data.put("attr", attr);
			// JSONObject.put drops the key when the value is null, so a null argument is left out
			// of the payload.
			viewer.dispatchEvent("OZUserActionCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	@Override
	public void OZProgressCommand(String step, String state, String reportname) {
		try {
			JSONObject data = new JSONObject();
			data.put("step", step);
			data.put("state", state);
			data.put("reportname", reportname);
			viewer.dispatchEvent("OZProgressCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZPrintCommand(String msg, String code, String reportname,
			String printer_name, String print_copy, String print_pages,
			String print_range, String username, String printer_driver_name,
			String print_pages_range) {
		try {
			JSONObject data = new JSONObject();
			data.put("msg", msg);
			data.put("code", code);
			data.put("reportname", reportname);
			data.put("printername", printer_name);
			data.put("printcopy", print_copy);
			data.put("printpages", print_pages);
			data.put("printrange", print_range);
			data.put("username", username);
			data.put("printerdrivername", printer_driver_name);
			data.put("printpagesrange", print_pages_range);
			viewer.dispatchEvent("OZPrintCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	@Override
	public void OZPostCommand(String cmd, String msg) {
		try {
			JSONObject data = new JSONObject();
			data.put("cmd", cmd);
			data.put("msg", msg);
			viewer.dispatchEvent("OZPostCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	@Override
	public void OZMailCommand(String code) {
		try {
			JSONObject data = new JSONObject();
			data.put("code", code);
			viewer.dispatchEvent("OZMailCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZLinkCommand(String docindex, String componentname,
			String usertag, String uservalue, String mousebutton) {
		try {
			JSONObject data = new JSONObject();
			data.put("docindex", docindex);
			data.put("componentname", componentname);
			data.put("usertag", usertag);
			data.put("uservalue", uservalue);
			data.put("mousebutton", mousebutton);
			viewer.dispatchEvent("OZLinkCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZExportCommand(String code, String path, String filename,
			String pagecount, String filepaths) {
			
		try {
			JSONObject data = new JSONObject();
			data.put("code", code);
			data.put("path", path);
			data.put("filename", filename);
			data.put("pagecount", pagecount);
			data.put("filepaths", filepaths);
			viewer.dispatchEvent("OZExportCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}
	@Override
	public void OZExitCommand() {
		try {
			// Passes null data because this event carries no fields.
			viewer.dispatchEvent("OZExitCommand", null);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZErrorCommand(String code, String message, String detailmessage, String reportname) {
		try {
			JSONObject data = new JSONObject();
			data.put("code", code);
			data.put("message", message);
			data.put("detailmessage", detailmessage);
			data.put("reportname", reportname);
			viewer.dispatchEvent("OZErrorCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZCommand(String code, String parameters) {
		try {
			
			JSONObject data = new JSONObject();
			
			data.put("code", code);
			data.put("args", parameters);
			viewer.dispatchEvent("OZCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZBankBookPrintCommand(String jsondata) {
		try {
			
			JSONObject data = new JSONObject();
			
			data.put("datas", jsondata);
			viewer.dispatchEvent("OZBankBookPrintCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public String OZUserEvent(String param1, String param2, String param3, String docIdx) {
		try {
			
			JSONObject data = new JSONObject();
			
			data.put("param1", param1);
			data.put("param2", param2);
			data.put("param3", param3);
			
			if(docIdx != null) {
				data.put("docindex", docIdx);
			}

			viewer.dispatchEvent("OZUserEvent", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
		// Always returns an empty string, without waiting for the dispatched event.
		return "";
	}

	
	@Override
	public boolean OZWillChangeIndex_Paging(int newIndex, int oldIndex) {
		try {
			
			JSONObject data = new JSONObject();
			
			data.put("newindex", newIndex);
			data.put("oldindex", oldIndex);
			
			// Clearing the result first keeps a reply to an earlier event from being read as the
			// answer to this one.
			viewer.__runtime__().setEventResult(null);
			
			viewer.dispatchEvent("OZWillChangeIndex_Paging", data);
			
			// wait for the script's answer, up to the timeout
			long currentTime = System.currentTimeMillis();
			JSONObject result = null;
			while(true) {
				try {
					
					result = viewer.__runtime__().getEventResult();
					if(result != null || System.currentTimeMillis() - currentTime > getTimeoutMillis()) {
						break;
					} else {
						Thread.sleep(10);
					}
					
				} catch (InterruptedException e) {
					// An interrupt is only printed, so the loop keeps polling until the timeout.
					e.printStackTrace();
				}
			}
			// Read once more after the loop, so a reply that arrives right at the timeout is still
			// used.
			result = viewer.__runtime__().getEventResult();
			
			if(result != null) {
				JSONObject eventData = result.getJSONObject("event");
				if(eventData != null) {
					// getJSONObject and getBoolean throw when the key is missing or the value does
					// not convert. That lands in the catch, which allows the change.
					return eventData.getBoolean("result");
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
		return true;
	}

	@Override
	public void OZReportChangeCommand(String docIndex) {
		try {
			
			JSONObject data = new JSONObject();
			data.put("docindex", docIndex);

			viewer.dispatchEvent("OZReportChangeCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZPageBindCommand(String docIndex, String pageCount) {
		try {
			
			JSONObject data = new JSONObject();

			data.put("docindex", docIndex);
			data.put("pagecount", pageCount);

			viewer.dispatchEvent("OZPageBindCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void OZPageChangeCommand(String docIndex) {
		try {
			
			JSONObject data = new JSONObject();
			
			data.put("docindex", docIndex);

			viewer.dispatchEvent("OZPageChangeCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}

	/**
	 * Text box commands are ignored and dispatch no event.
	 */
	@Override
	public void OZTextBoxCommand(OZRTextBoxCmd textBoxCmd, int retVal) {

	}

	/**
	 * The 10-second limit on the paging reply wait.
	 */
	private long getTimeoutMillis() {
		return 10000;
	}
	
	// e-form event
	public void OZEFormInputEventCommand(String docIndex, String formId, String eventName, String mainScreen) {
		try {
			
			JSONObject data = new JSONObject();
			
			data.put("docindex", docIndex);
			data.put("formid", formId);
			data.put("eventname", eventName);
			data.put("mainscreen", mainScreen);

			viewer.dispatchEvent("OZEFormInputEventCommand", data);
		}
		catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	public void OZExportMemoryStreamCallBack(String outputdata) {
		try {
			// The JSON is built by hand because the payload goes out as a raw string. quote escapes
			// the value as a JSON string, e.g. a"b becomes a\"b, a slash \/ and a line break \n;
			// a null input gives "".
			String dispatchData = "{\"outputdata\":" +  JSONObject.quote(outputdata) + "}";
			this.viewer.dispatchEventBigSizeJson("OZExportMemoryStreamCallBack", dispatchData, null, true);
	    } catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	/**
	 * add is compared without regard to case, so "TRUE" also counts as the keyboard opening. add
	 * must not be null.
	 */
	public void OZKeyboardEventCommand(String eventlistener, String add) {
		if(add.equalsIgnoreCase("true")) {
			// The navigator is hidden only if it is visible now, and navigatorHidden records this
			// so the closing event can restore it.
			if(viewer.__runtime__().getWebView().isNavigatorVisible()) {
				navigatorHidden = true;
				viewer.__runtime__().getWebView().setNavigatorVisibility(OZTotoWebView.NAVIGATOR_INVISIBLE);
			}
		} else {
			if(navigatorHidden) {
				viewer.__runtime__().getWebView().setNavigatorVisibility(0);
				navigatorHidden = false;
			}
		}
	}

	public void OZEFormCustomEvent(String param) {
        // param is forwarded unchanged as the payload; unlike OZExportMemoryStreamCallBack, no
        // wrapper object is built around it.
        this.viewer.dispatchEventBigSizeJson("OZEFormCustomEvent", param, null, false);
	}

	@Override
	public boolean OZGestureRecognizerShouldCancelEvent(String eventName) {
		// Each recognizer callback looks up the listener on every call. When none is set, it falls
		// back to false or an empty string.
		if(viewer.__runtime__().getWebView().getTextRecognizerListener() != null) {
			return viewer.__runtime__().getWebView().getTextRecognizerListener().OZGestureRecognizerShouldCancelEvent(eventName);
		}
		return false;
	}

	@Override
	public boolean OZTextRecognizerShouldEvent(String eventName) {
		if(viewer.__runtime__().getWebView().getTextRecognizerListener() != null) {
			return viewer.__runtime__().getWebView().getTextRecognizerListener().OZTextRecognizerShouldEvent(eventName);
		}
		return false;
	}

	@Override
	public String OZTextRecognizerEvent(String param) {
		if(viewer.__runtime__().getWebView().getTextRecognizerListener() != null) {
			return viewer.__runtime__().getWebView().getTextRecognizerListener().OZTextRecognizerEvent(param);
		}
		return "";
	}
}

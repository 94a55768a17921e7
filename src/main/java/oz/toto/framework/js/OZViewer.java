/*
 * Binds a report viewer from the OZ report API into a host view attached to the web view, and
 * exposes its operations to scripts. createViewer connects a host, disposes any previous viewer
 * and registers the new one through setViewer. Later calls such as CreateReport, ReBind or Script
 * post work to the activity's UI thread and act on the shared viewer field only if it is still
 * set. reportViewerDispose and __final__ tear the viewer down and disconnect the host, after which
 * those calls do nothing. The export helpers confine file names to the framework's export folder
 * by canonical path.
 */
package oz.toto.framework.js;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONObject;

import oz.api.OZReportAPI;
import oz.api.OZReportViewer;
import oz.toto.framework.OZTotoInterface;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.OZTotoWebViewHost;
import oz.toto.framework.ViewerEventBridge;
import oz.toto.framework.WebViewHostedViewer;
import oz.toto.framework.util.FrameworkUtil;

public class OZViewer extends WebViewHostedViewer 
{
	/**
	 * Current viewer. setViewer sets it and dispose clears it to null, and posted tasks check it
	 * again before use.
	 */
	OZReportViewer viewer = null;
	/**
	 * Data last passed to CreateReport; the posted task replaces it with a newline when that data
	 * is null.
	 */
	String reportData = null;
	
	public OZViewer()
	{		
	}
	
	public void createViewer(String host, final String hostKey, final String options, final String optionsex, final String attach_options) 
	{		
		final Activity activity = currentActivity();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Options are joined with no separator: the keyboard option first, then optionsex,
				// then options.
				String optString = "viewer.keyboardeventcommand=true" + optionsex + options;

				setWebViewHost(__runtime__().getWebView().getViewHost());

				OZTotoWebViewHost host = getMyHost();
				ViewGroup hostGp =  host.connect(OZViewer.this, hostKey);
				hostGp.setBackgroundColor(Color.WHITE);
				
				// Any viewer already held is disposed first, with other viewers closed and the
				// close event dispatched, before the new one takes its place.
				reportViewerDispose(true, true);

				OZReportViewer viewer = OZReportAPI.createViewer(hostGp, new ViewerEventBridge(OZViewer.this), optString, optionsex);
				setViewer(viewer);
				
				// If the web view carries a custom UI check listener, it is handed to the viewer
				// by reflection on the API's classes. Any failure there is only printed, and the
				// viewer then runs without that listener.
				Object customloginlistener = OZTotoInterface.getOZReportCustomUICheckListener(__runtime__().getWebView());
				if(customloginlistener != null)
				{
			 		try 
					{
						Class<?> comlistener = Class.forName("oz.api.OZReportCustomUIListener");
						Class<?> logincheck = Class.forName("oz.api.OZReportCustomUICheckListener");
						if (logincheck != null && comlistener != null) 
						{
							if(logincheck.isInstance(customloginlistener))
							{
								Class<?> viewerimpl = Class.forName("oz.api.OZReportViewerImpl");
								Method classMethod = viewerimpl.getMethod("setCustomUICheckListener", logincheck);		
								
								if(classMethod != null)
									classMethod.invoke(viewer, customloginlistener);
							}
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}	
				}
			}
		});
	}
	
	private void setViewer(OZReportViewer viewer)
	{
		// A non-null viewer is registered in the host's viewer container as a report view owned by
		// this object. Null instead disconnects this object's host.
		this.viewer = viewer;
		
		OZTotoWebViewHost host = getWebViewHost();
		
		if(this.viewer != null)
		{
			OZTotoWebViewHost.ViewerContainer vc = host.getViewerContainer();
			vc.viewer = viewer;
			vc.viewerType = OZTotoWebViewHost.VIEW_TYPE_REPORT;
			vc.viewerObject = this;
		}
		else
		{
			OZTotoWebViewHost webViewHost = getMyHost();
			if(webViewHost != null)
			{
				webViewHost.disconnect();					
			}
		}
	}
	
	public OZReportViewer getReportViewer()
	{
		return viewer;
	}
	
	/***
	 * Viewer를 Dispose 한다.
	 * @param dispatch : 이벤트를 전달한다.
	 * @param closeOtherViewer : 다른 Viewer를 닫는다.
	 */
	public void reportViewerDispose(boolean dispatch, boolean closeOtherViewer)
	{
		// Without a viewer, only the other viewers are closed: nothing is disposed and no close
		// event is sent.
		if(closeOtherViewer){
			closeOtherViewer();
		}
		if(this.viewer != null )
		{
			viewer.dispose();
			setViewer(null);

			// The navigator update is posted, so it runs later from the web view's queue rather
			// than inside this disposal.
			__runtime__().getWebView().post(new Runnable()
			{
				@Override
				public void run() 
				{
					__runtime__().getWebView().updateNavigator();
				}
			});
			
			if(dispatch)
			{
				dispatchEvent("OZTotoFramework.ozviewer.close", null);
			}
		}
	}
	
	public void reportViewerDispose(boolean dispatch) 
	{
		reportViewerDispose(dispatch, false);
	}
	
	public void setVisible(final Boolean visible) 
	{
		Activity activity = currentActivity();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				OZTotoWebViewHost webViewHost = getWebViewHost();
				if(webViewHost == null)
					return;
				
				if(OZTotoWebView.getDebugMode())
				{
					if(viewer == null)
						System.out.println("OZViewer is null.");			
				}
		    			
				if(webViewHost != null)
					webViewHost.setVisible(visible);
			}
		});		
	}

	public boolean isVisible()
	{
		boolean visible = false;
		OZTotoWebViewHost webViewHost = getMyHost();
		// Reports visible only while this object is still the host's client; a host that now
		// serves another client gives false here.
		if(webViewHost != null && webViewHost.getClient() == this)
			visible = webViewHost.isVisible();

		return visible;
	}
	
	public boolean isValid()
	{		
		OZTotoWebViewHost webViewHost = getMyHost();
		// Counts as valid only when both a host and a viewer are present.
		return webViewHost != null ? viewer != null : false;
	}
	
	public String getExportPath() 
	{
		String exportDir = FrameworkUtil.getExportDir();
		
		File dpath = new File(exportDir);
		// Returns null only when the path exists but is not a directory. A folder that does not
		// exist yet still yields its absolute path.
		if(dpath.exists() && dpath.isDirectory() == false)
			return null;
		
		return dpath.getAbsolutePath();
	}
	
	/**
	 * Returns a JSON object holding only the file name. It does so only when the export folder
	 * exists as a directory and the file exists inside it; otherwise it returns null.
	 */
	public JSONObject getExportData(String filename)
	{
		JSONObject record = null;
		
		String exportDir = FrameworkUtil.getExportDir();
		
		// check dir
		{
			File folder = new File(exportDir + "/");
			if (!folder.exists())
				return null;
			if(folder.exists() && folder.isDirectory() == false)
				return null;
		}
		
		// check file
		{
			File check_file = new File(exportDir + "/" + filename);
			if(!isInExportDir(exportDir, check_file))
				return null;
			if(!check_file.exists())
				return null;
		}
		
		try
		{
			record = new JSONObject();
			
			record.put("filename", filename);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			record = null;
		}
		
		return record;
	}
	
	public void removeExportData(String filename)
	{
	    String exportDir = FrameworkUtil.getExportDir();
	    File exportFile = new File(exportDir + "/" + filename);
	    
	    // Names that resolve outside the export folder are ignored, so a name such as ../x deletes
	    // nothing.
	    if(!isInExportDir(exportDir, exportFile))
	        return;
	    
	    if(exportFile.exists())
	        exportFile.delete();
	}
	
	/**
	 * Compares canonical paths, which resolves .. segments. The separator is appended so that,
	 * with base /a/exp, the file /a/exp2/f fails while /a/exp/f passes. Any IOException counts as
	 * outside.
	 */
	private static boolean isInExportDir(String exportDir, File file)
	{
		try
		{
			String base = new File(exportDir + "/").getCanonicalPath();
			if(!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	public void Dispose() 
	{	
		Activity activity = currentActivity();

		
		// Skipped when the web view has no activity; otherwise the disposal, with the close event,
		// runs on the UI thread.
		if (activity != null) 
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					reportViewerDispose(true);
				}
			});
		}
	}
	
	public void CreateReport(final String filepath, final String intentData) 
	{	
		this.reportData = intentData;
		
		Activity activity = currentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The report is created only if a viewer exists when the task runs; a null
					// intentData is sent as a newline.
					if (viewer != null) {						
						if(intentData == null)
						{
							reportData = "\n";
						}
				
						viewer.CreateReportEx(filepath, reportData);
					}
				}
			});
		}
	}
	
	public void NewReport(final String filePath, final String data) 
	{
		Activity activity = currentActivity();
		if(activity != null)
		{ 
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					if (viewer != null) 
					{
						viewer.NewReport(filePath, data);
					}
				}
			});
		}
	}
	
	private void rebindViewer(final Integer bindIndex, final String name, final String value)
	{
		Activity activity = currentActivity();
		
		if(activity != null)
		{					
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					if (viewer != null)
					{
						viewer.ReBind(bindIndex, name, value);
					}
				}
			});
		}
	}
	
	public void ReBind(final Integer bindIndex, final String name, final String value, final String extra, final Boolean parentend) 
	{
		// Without extra, the three-argument ReBind is used and parentend is ignored.
		if (extra == null)
		{
			rebindViewer(bindIndex, name, value);
			return;
		}

		Activity activity = currentActivity();
		if(activity != null)
		{					
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					if (viewer != null)
					{
						viewer.ReBind(bindIndex, name, value, extra, parentend);
					}
				}
			});
		}
	}
	
	public void GetInformation(final String param, final String callback_id)
	{
		// Checked both here and again on the UI thread, because a dispose can clear the viewer
		// between posting and running. In that case no async return is sent for callback_id.
		if (viewer == null)
			return;
		
		Activity activity = currentActivity();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (viewer == null)
				{
					return;
				}
				
				String json = viewer.GetInformation(param);
				
				__runtime__().getFramework().applyAsyncReturn(callback_id, json);
			}
			
		});
	}
	
	public void Script(final String param) 
	{	
		if (viewer == null)
		{
			return;
		}
			
		Activity activity = currentActivity();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (viewer == null)
				{
					return;
				}
				viewer.Script(param);
			}
			
		});
	}
	
	public void ScriptEx(final String script, final String option1, final String type, final String callback_id) 
	{	
		if (viewer == null)
			return;
		
		Activity activity = currentActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (viewer == null)
				{
					return;
				}

				// The int returned by ScriptEx goes back to the page under callback_id.
				int opt = viewer.ScriptEx(script, option1, type);
				
				__runtime__().getFramework().applyAsyncReturn(callback_id, opt);
			}
			
		});
	}

	public void setHelpURL(final String url)
	{
		Activity activity = currentActivity();
		
		if(activity != null)
		{					
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					if (viewer != null)
					{
						viewer.setHelpURL(url);
					}
				}
			});
		}
	}
	
	/**
	 * Forwards activity results to the viewer on the caller's thread, unlike the posted calls
	 * above.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if(viewer != null)
			viewer.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	@Override
	public void __final__()
	{
		// Runtime teardown disposes without the close event, then disconnects the host if one is
		// still attached.
		final Activity activity = currentActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{		
				reportViewerDispose(false);						

				if(getMyHost() != null)
					getMyHost().disconnect();
			}
		});
	}
	
	private Activity currentActivity()
	{
		return __runtime__().getWebView().getActivity();
	}
	
	/**
	 * Only drops the host reference; the viewer itself is not disposed here.
	 */
	public void onWebViewHostDisconnected(OZTotoWebViewHost webViewHost)
	{
		setWebViewHost(null);
	}
	
	/**
	 * Closes this viewer with the close event but leaves other viewers open.
	 */
	public void requestClose()
	{
		reportViewerDispose(true, false);
	}

	public void onBeforeUpdateLayout() 
	{
	}

	public void onAfterUpdateLayout() 
	{
	}

	public void onWebViewHostVisibleChanged(OZTotoWebViewHost webViewHost, boolean visible)
	{
	}
}

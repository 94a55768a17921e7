/*
 * Exposes document-level calls of a report viewer to scripts, reaching the viewer through the
 * runtime object stored at docIndex. Every call looks that OZViewer up again through getViewer, so
 * once the viewer is disposed the calls return defaults such as false, "" or 0. Calls built on
 * WaitableTask do their viewer work in onPostExecute. SetChartStyle waits for that work to finish,
 * while the Trigger calls return at once and deliver their results through applyAsyncReturn.
 */
package oz.toto.framework.js;

import oz.api.OZReportViewer;
import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.WaitableTask;

public class OZViewerDocument extends OZTotoObject
{
	/**
	 * Runtime index of the OZViewer object this document belongs to; set by __init__.
	 */
	int docIndex;
	
	private OZReportViewer getViewer()
	{
		// The cast assumes the object at docIndex is an OZViewer. Its viewer field is read
		// directly, so this returns null right after that viewer is disposed.
		OZViewer viewerObj = (OZViewer) __runtime__().getObject(docIndex);
		if(viewerObj != null)
			return viewerObj.viewer;
		else
			return null;
	}
	
	public void __init__(Integer docIndex)
	{
		// ensure the document index is valid
		__runtime__().getObject(docIndex);
		
		this.docIndex = docIndex;
	}
	
	public boolean SetChartStyle(final String xmlString)
	{
		if(getViewer() != null)
		{
			WaitableTask task = new WaitableTask()
			{	
				// Stays false when the viewer is gone by the time the task runs.
				boolean result = false;		
				
				protected void onPostExecute(String[] params)
				{
					if(getViewer() != null)
						result = getViewer().Document_SetChartStyle(params[0]);
					
					setFinish(true);
				}

				@Override
				public boolean getResultBoolean()
				{
					return result;
				}
			};
			task.execute(new String[]{xmlString});
			// Waits through syncWait with getTimeout() and then reads the result, which is still
			// false if onPostExecute has not set it.
			task.syncWait(getTimeout());
			
			return task.getResultBoolean();
		}
		
		return false;
	}
	
	private boolean pingServer(String url) 
	{
		return getViewer() != null && getViewer().Document_PingOZServer(url);
	}

	public boolean PingOZServer(String param1, Integer param2)
	{
		// A null param2 selects the one-argument ping.
		if (param2 == null) 
		{
			return pingServer(param1);
		}

		return getViewer() != null && getViewer().Document_PingOZServer(param1, param2.intValue());
	}	

	public String GetGlobal(String globalName, Integer timeout)
	{
		if(getViewer() != null)
		{
			Object result = null;
			
			if(timeout == null)
				result = getViewer().Document_GetGlobal(globalName);
			else
				result = getViewer().Document_GetGlobal(globalName, timeout.intValue());

			// A null global is returned as "", the same value given when no viewer exists.
			if(result == null)
				return "";
			
			return result.toString(); 
		}
		
		return "";		
	}
	
	public boolean SetGlobal(String param1, String param2, Integer param3)
	{
		if(getViewer() != null)
		{
			if (param3 == null) 
			{
				return getViewer().Document_SetGlobal(param1, param2);
			}
	
			return getViewer().Document_SetGlobal(param1, param2, param3.intValue());
		}
		
		return false;
	}
	
	public String GetTitle() 
	{
		if(getViewer() != null)
			return getViewer().Document_GetTitle();
		
		return "";
	}
	
	public float GetPaperWidth() 
	{
		if(getViewer() != null)
			return getViewer().Document_GetPaperWidth();
		
		return 0;
	}
	
	public float GetPaperHeight() 
	{
		if(getViewer() != null)
			return getViewer().Document_GetPaperHeight();
		
		return 0;
	}
	
	public String TriggerExternalEvent(Object obj1, Object obj2, Object obj3, Object obj4, Object callback_id)
	{
		if(getViewer() != null)
		{
			// Arguments are turned into text up front so that the task captures only final
			// strings.
			final String name = (obj1 == null) ? null : obj1.toString();
			final String data1 = (obj2 == null) ? null : obj2.toString();
			final String data2 = (obj3 == null) ? null : obj3.toString();
			final String data3 = (obj4 == null) ? null : obj4.toString();
			final String callbackId = (callback_id == null) ? null : callback_id.toString();
			
			WaitableTask task = new WaitableTask()
			{				
				protected void onPostExecute(String[] params)
				{
					if(getViewer() != null)
					{	
						String retVal = "";
						
						// The overload is picked by trailing nulls. Example: name "a", data1 null,
						// data2 "x" and data3 null reach the data3 == null branch, which calls the
						// three-argument form with data1 passed as null.
						if(name == null && data1 == null && data2 == null && data3 == null)
							retVal = getViewer().Document_TriggerExternalEvent();
						else if(data1 == null && data2 == null && data3 == null)
							retVal = getViewer().Document_TriggerExternalEvent(name);
						else if(data2 == null && data3 == null)
							retVal = getViewer().Document_TriggerExternalEvent(name, data1);
						else if(data3 == null)
							retVal = getViewer().Document_TriggerExternalEvent(name, data1, data2);
						else
							retVal = getViewer().Document_TriggerExternalEvent(name, data1, data2, data3);
						
						if(callbackId != null && !callbackId.isEmpty())
						{	
							__runtime__().getFramework().applyAsyncReturn(callbackId, retVal);
						}
					}
					
					setFinish(true);
				}
			};
			// Not waited on: the method returns "" at once, and the real value reaches the page
			// only through callbackId, when one is given.
			task.execute(new String[]{});
		}
		
		return "";
	}
	
	public String TriggerExternalEventByDocIndex(Object docIndex, Object obj1, Object obj2, Object obj3, Object obj4, Object callback_id)
	{
		if(getViewer() != null)
		{
			int indexInt = 0;
			
			try
			{
				// Example: 3 or "3" parses, but 2.0 becomes "2.0" and fails. A parse error or a
				// null docIndex surfaces as a RuntimeException that carries the message.
				indexInt = Integer.parseInt(docIndex.toString());
			}
			catch(Throwable e)
			{
				throw new RuntimeException(e.getLocalizedMessage());
			}
		
			final int docIndexValue = indexInt;
			final String name = (obj1 == null) ? null : obj1.toString();
			final String data1 = (obj2 == null) ? null : obj2.toString();
			final String data2 = (obj3 == null) ? null : obj3.toString();
			final String data3 = (obj4 == null) ? null : obj4.toString();
			final String callbackId = (callback_id == null) ? null : callback_id.toString();
			
			WaitableTask task = new WaitableTask()
			{				
				protected void onPostExecute(String[] params)
				{
					if(getViewer() != null)
					{	
						String retVal = "";
						
						// Uses the same trailing-null choice as TriggerExternalEvent, with the
						// parsed index passed as the first argument.
						if(name == null && data1 == null && data2 == null && data3 == null)
							retVal = getViewer().Document_TriggerExternalEventByDocIndex(docIndexValue);
						else if(data1 == null && data2 == null && data3 == null)
							retVal = getViewer().Document_TriggerExternalEventByDocIndex(docIndexValue, name);
						else if(data2 == null && data3 == null)
							retVal = getViewer().Document_TriggerExternalEventByDocIndex(docIndexValue, name, data1);
						else if(data3 == null)
							retVal = getViewer().Document_TriggerExternalEventByDocIndex(docIndexValue, name, data1, data2);
						else
							retVal = getViewer().Document_TriggerExternalEventByDocIndex(docIndexValue, name, data1, data2, data3);

						if(callbackId != null && !callbackId.isEmpty())
						{	
							__runtime__().getFramework().applyAsyncReturn(callbackId, retVal);
						}
					}
					
					setFinish(true);
				}
			};
			task.execute(new String[]{});
		}
		
		return "";
	}
	
	public void TriggerLocationUpdated(final String location, final String data1, final String callback_id) 
	{
		if(getViewer() != null)
		{
			WaitableTask task = new WaitableTask()
			{				
				protected void onPostExecute(String[] params)
				{
					if(getViewer() != null)
					{	
						String retVal = getViewer().Document_TriggerLocationUpdated(location, data1);
						
						if(callback_id != null && !callback_id.isEmpty())
						{	
							__runtime__().getFramework().applyAsyncReturn(callback_id, retVal);
						}
					}
					
					setFinish(true);
				}
			};
			task.execute(new String[]{});
		}
	}

	/**
	 * Here the index arrives as an int and is passed to the viewer without parsing.
	 */
	public void TriggerLocationUpdatedByDocIndex(final int docIndex, final String location, final String data1, final String callback_id)
	{
		if(getViewer() != null)
		{
			WaitableTask task = new WaitableTask()
			{				
				protected void onPostExecute(String[] params)
				{
					if(getViewer() != null)
					{	
						String retVal = getViewer().Document_TriggerLocationUpdatedByDocIndex(docIndex, location, data1);
						
						if(callback_id != null && !callback_id.isEmpty())
						{	
							__runtime__().getFramework().applyAsyncReturn(callback_id, retVal);
						}
					}
					
					setFinish(true);
				}
			};
			task.execute(new String[]{});
		}
	}

	private long getTimeout()
	{
		// 10 * 1000 is 10000, the value SetChartStyle hands to syncWait.
		return 10 * 1000;
	}
}

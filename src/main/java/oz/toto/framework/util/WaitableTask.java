package oz.toto.framework.util;

import android.os.AsyncTask;

/**
 * 완료 여부를 기다릴 수 있는 AsyncTask
 */
public class WaitableTask extends AsyncTask<String, Void, String[]>
{
	/**
	 * doInBackground does not set this. Callers must call setFinish(true) for syncWait to return
	 * true.
	 */
	private volatile boolean finished = false;

	protected void onPreExecute()
	{
		finished = false;
	}

	protected String[] doInBackground(String... params)
	{
		return params;
	}

	public boolean isFinish()
	{
		return finished;
	}

	public void setFinish(boolean finished)
	{
		this.finished = finished;
	}

	/**
	 * 완료될 때까지 대기. timeout 이 0 이하이면 제한 없이 대기함
	 * @param timeout 대기 시간(ms)
	 * @return 완료되면 true, 시간 초과시 false
	 */
	public boolean syncWait(long timeout)
	{
		// Taken once, so retries after an interrupt keep the original deadline.
		long start = System.currentTimeMillis();
		while (true)
		{
			try
			{
				while (!isFinish())
				{
					// Polls every 10 ms. With timeout 500 it returns false after roughly 500 to
					// 510 ms. A timeout of 0 or less waits forever.
					if (timeout > 0 && System.currentTimeMillis() - start > timeout)
					{
						return false;
					}
					Thread.sleep(10);
				}
				return true;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public String getResultString()
	{
		return "";
	}

	public float getResultFloat()
	{
		return -1.0f;
	}

	public int getResultInt()
	{
		return -1;
	}

	public boolean getResultBoolean()
	{
		return false;
	}

	public Object getResultObject()
	{
		return null;
	}
}

/*
 * Serves storage requests by target type. Each call first resolves the storage object for the
 * target by class name through the runtime, then reads, measures or appends the value stored under
 * a category and key. A secure target is handled through string get and put on the storage. Any
 * other target works directly on the key's file, which is why size and append branch on
 * isSecure().
 */
package oz.toto.framework.js;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

import oz.toto.framework.OZTotoObject;

/**
 * @see OZTotoStorage
 */
public class OZTotoStorageData extends OZTotoObject
{
	/**
	 * Maps a target code to the simple class name that the runtime looks storage objects up by:
	 * STORAGE_TYPE_SECURE gives OZTotoSecStorage, and any other value falls back to OZTotoStorage.
	 */
	private static String getStorageClassName(int target)
	{
		Class<?> clss = null;

		switch (target)
		{
			case OZTotoStorage.STORAGE_TYPE_SECURE:
				clss = OZTotoSecStorage.class;
				break;

			default:
				clss = OZTotoStorage.class;
				break;
		}

		return clss.getSimpleName();
	}

	/**
	 * Callers treat a null result as no storage and then return their default without touching
	 * anything.
	 */
	private OZTotoStorage getStorage(int target)
	{

		return (OZTotoStorage) __runtime__().getObjectInstance(getStorageClassName(target));
	}

	public String get(int target, String category, String key)
	{
		String rv = null;
		OZTotoStorage storage = getStorage(target);
		if (storage != null)
		{
			rv = storage.get(category, key);
		}
		return rv;
	}

	public FileReader getFileReader(int target, String category, String key)
	{
		FileReader rv = null;
		OZTotoStorage storage = getStorage(target);
		if (storage != null)
		{
			if (storage.contains(category, key))
			{
				try
				{
					rv = new FileReader(storage.keyFileOf(category, key));
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
		return rv;
	}

	/**
	 * Returns -1 when there is no storage or no such key. For a secure storage the size is the
	 * length of the array from readBytes; otherwise it is the key file's length cast to int.
	 */
	public int size(int target, String category, String key)
	{
		int size = -1;
		OZTotoStorage storage = getStorage(target);
		if (storage != null)
		{
			if (storage.contains(category, key))
			{
				if (storage.isSecure())
				{
					size = storage.readBytes(category, key).length;
				}
				else
				{
					File file = storage.keyFileOf(category, key);
					size = (int) file.length();
				}
			}
		}
		return size;
	}

	/**
	 * Does nothing if the key does not exist yet. A secure storage is rewritten whole with the old
	 * text plus data. Otherwise only the new piece is encrypted from its UTF-8 bytes and written
	 * after the file's current end.
	 */
	public void append(int target, String category, String key, String data)
	{
		OZTotoStorage storage = getStorage(target);
		if (storage != null)
		{
			if (storage.contains(category, key))
			{
				RandomAccessFile randomFile = null;
				try
				{
					if (storage.isSecure())
					{
						String originalStr = storage.get(category, key);
						originalStr = originalStr + data;
						storage.put(category, key, originalStr);
					}
					else
					{
						randomFile = new RandomAccessFile(storage.keyFileOf(category, key), "rw");
						randomFile.seek(randomFile.length());
						randomFile.write(storage.encrypt(data.getBytes("UTF-8")));
						randomFile.close();
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (randomFile != null)
					{
						try { randomFile.close(); } catch (IOException e) { e.printStackTrace(); }
					}
				}
			}
		}

	}
}

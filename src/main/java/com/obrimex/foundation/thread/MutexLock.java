package com.obrimex.foundation.thread;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide try-locks keyed by name; a key is held from a successful lock until release, by any
 * thread.
 */
public class MutexLock {
	
	private static Map<String, Boolean> lockMap = new HashMap<String, Boolean>();

	/**
	 * 
	 * <p>描     述:<p>
	 *<br>     尝试锁定（不阻塞）.
	 * @param key
	 * @return 锁定成功／失败
	 */
	public static boolean lock(String key)
	{
		boolean retValue = false;
		// Null or empty keys can never be locked; lock returns false for them.
		if(!TextUtils.isEmpty(key))
		{
			synchronized (lockMap)
			{
				// Only the first caller for a key gets true; later callers get false until
				// release, so this never blocks.
				if(!lockMap.containsKey(key))
				{
					lockMap.put(key, true);
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * 
	 * <p>描     述:<p>
	 *<br>     判斷是否可以取消鎖定的key
	 * @param key
	 * @return 是否已經被鎖定
	 */
	public static boolean isLock(String key)
	{
		boolean retValue = false;
		if(!TextUtils.isEmpty(key))
		{
			synchronized (lockMap)
			{
				if(lockMap.containsKey(key))
				{
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * 
	 * <p>描     述:<p>
	 *<br>     解除锁定.
	 * @param key
	 */
	public static void release(String key)
	{
		// Release does not check the caller; any thread can free any key.
		if(!TextUtils.isEmpty(key))
		{
			synchronized (lockMap)
			{
				if(lockMap.containsKey(key))
				{
					lockMap.remove(key);
				}
			}
		}
	}
}

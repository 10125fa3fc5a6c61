/*
 * Runs keyed Runnable tasks one at a time on a single background thread that the constructor
 * starts, newest first. add and remove share a key-to-task map and a key stack, both guarded by
 * the map's monitor. The worker sleeps on the thread object's monitor until add or destroy
 * notifies it, then drains the stack.
 */
package com.obrimex.foundation.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ThreadRunQueue implements Runnable {
	
	private boolean exitThread = false;
	private Map<String, Runnable> runnableMap = new HashMap<String, Runnable>();
	private Stack<String> runnableStack = new Stack<String>();
	private Thread runnableThread = null;
	
	public ThreadRunQueue()
	{
		exitThread = false;
		runnableThread = new Thread(this);
		runnableThread.start();
	}
	
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}
	
	/**
	 * If the key is already queued, it keeps its first Runnable and the new value is dropped; only
	 * the key moves to the top of the stack, so it runs next.
	 */
	public void add(String key, Runnable value)
	{
		pushRunnableInfo(key, value);
		synchronized (runnableThread){
			runnableThread.notifyAll();
		}
		
	}
	
	public void remove(String key)
	{
		synchronized (runnableMap)
		{
			if( runnableMap.containsKey(key))
			{
				 runnableMap.remove(key);
				 runnableStack.remove(key);
			}
		}
	}
	
	public void clear()
	{
		clearRunnableInfo();
	}
	
	public void destroy()
	{
		exitThread = true;
		
		synchronized (runnableThread){
			runnableThread.notifyAll();
		}
	}
	
	public boolean isDestroy()
	{
		return exitThread;
	}
	
	@Override
	public void run()
	{
		while (!exitThread) {
			try
			{
				synchronized(runnableThread)
				{
					// Waits until add or destroy notifies, unless a task or destroy came before this
					// wait, whose notify would be lost.
					if (!exitThread && runnableStack.isEmpty())
						runnableThread.wait();
				}
			}
			catch(InterruptedException e)
			{
				
			}

			// Pops and runs tasks one at a time, and destroy stops this loop only after the
			// current task ends. Tasks run outside the map lock, so they can call add or remove.
			while (!exitThread) {
				Runnable arunnable = popRunnableInfo();

				if (arunnable == null) {
					break;
				}

				arunnable.run();

			}
		}
		
		// Drops anything still queued once destroy has ended the loop.
		clearRunnableInfo();
	}

	private void pushRunnableInfo(String uniqueKey, Runnable r )
	{
		synchronized (runnableMap)
		{
			if( !runnableMap.containsKey(uniqueKey) )
			{
				runnableMap.put(uniqueKey, r);
			}
			else
			{
				runnableStack.remove(uniqueKey);
			}
			runnableStack.push(uniqueKey);
		}
	}
	
	private Runnable popRunnableInfo()
	{
		Runnable arunnable = null;
		synchronized (runnableMap)
		{
			if(!runnableStack.isEmpty())
			{
				String key = runnableStack.pop();
				arunnable = runnableMap.remove(key);		
			}
		}
		
		return arunnable;
	}
	
	private void clearRunnableInfo()
	{
		synchronized (runnableMap)
		{
			runnableMap.clear();
			runnableStack.clear();
		}
	}
}

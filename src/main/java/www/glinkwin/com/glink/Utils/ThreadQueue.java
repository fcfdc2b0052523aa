/*
 * Runs queued Runnables one after another on a worker thread that is started on demand. addTask
 * adds a task and its parameter under the list lock and starts a worker if none is running. The
 * worker holds that lock for its whole drain, so addTask waits until the drain ends. After close,
 * queued tasks are still removed but not run.
 */
package www.glinkwin.com.glink.Utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;

public class ThreadQueue {

	private Thread thread = null;
    public ArrayList<Context> ctx;
    public ArrayList<Object> param;
    
    private Runnable run = new Runnable()
    {
		public void run() {
			synchronized(list) {
				while(!list.isEmpty()) {
					// 关闭后仍出队，只是不再执行
					Runnable task = list.poll();
					// A task that throws is dropped, so the worker goes on with the rest.
					if(runenable)
						try { task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
					// Keeps param in step with list by removing one entry for each task taken off
					// the queue.
					param.remove(0);
				}
				
				// Cleared while the lock is still held, so the next addTask starts a new worker.
				thread = null;
			}
		}    	
    };
    
    private LinkedList<Runnable> list;
    private boolean runenable = true;

    public ThreadQueue()
    {
    	list = new LinkedList<Runnable>();
    	param = new ArrayList<Object>();
    }

    public void addTask(Runnable run,Object obj)
    {
    	synchronized(list)
    	{
        	param.add(obj);
	        list.add(run);
    	}
        
    	if(thread == null)
    	{
    		thread = new Thread(this.run);
    		thread.start();
    	}
    }
    
    public void close()
    {
    	this.runenable = false;
    }
    
}

/*
 * Process-wide registry of ThreadQueue instances added through newQueue. freeQueue closes a queue
 * and drops it from the list. The instance is created lazily on the first getInstance call.
 */
package www.glinkwin.com.glink.Utils;

import java.util.ArrayList;

public class ThreadQueueMgr {
	private static ThreadQueueMgr singleton;
    private ArrayList<ThreadQueue> threadQueue;
    
    public static ThreadQueueMgr getInstance() 
    {
    	if(singleton == null)
    		singleton = new ThreadQueueMgr();
        return singleton;
    }
    
    private ThreadQueueMgr() 
    {
    	threadQueue = new ArrayList<ThreadQueue>();
    }
        
    public void newQueue(ThreadQueue q)
    {
    	this.threadQueue.add(q);
    }
    
    public void freeQueue(ThreadQueue q)
    {
    	// close only stops tasks from running; the queue's worker still empties its list.
    	q.close();
    	this.threadQueue.remove(q);
    }
}

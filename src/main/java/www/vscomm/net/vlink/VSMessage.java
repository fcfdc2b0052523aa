/*
 * Bounded message queue between threads, built on a fixed ring of preallocated Message slots. The
 * slots are addressed by ever-growing read and write counts taken modulo the capacity. sendMessage
 * waits for room, fills the next slot under the lock and wakes readers; waitMessage copies the
 * oldest slot's fields into the caller's Message. close only stops senders from waiting for room.
 */
package www.vscomm.net.vlink;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VSMessage 
{
	static final String TAG = "VSMessage";
	private boolean isRun = true;
	public void close(){
		isRun = false;
	}
	public static class Message{
		public int what;			///< message id
		public int arg1;
		public Object obj;
	}
	
	Message[] msgQueue;
	/**
	 * Counts of messages read and written, never reset. widx - ridx is the number pending, and
	 * count % msgMax picks the slot.
	 */
	private volatile long ridx = 0;
	private volatile long widx = 0;
	private long msgMax;
	private Lock lock;
	private Condition condition;
	
	public VSMessage(int max){
		msgMax = max;
		msgQueue = new Message[max];
		for(int i=0;i<msgQueue.length;i++)
			msgQueue[i]= new Message();
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}
	
	public boolean waitMessage(Message message){
		if(ridx != widx){
			// Fast path without the lock when a message is already pending.
			Message msg = msgQueue[(int) ((ridx)%msgMax)];
			message.what = msg.what;
			message.arg1 = msg.arg1;
			message.obj = msg.obj;
			ridx++;
			return true;
		}else{
			boolean ret = false;
			try {
				lock.lock();
				// Waits once, not in a loop. If woken with the queue still empty, by a spurious
				// wakeup or an interrupt, it returns false and the caller must call again.
				if(ridx == widx)
					condition.await();
				if(ridx == widx){
					lock.unlock();
					return ret;
				}
				Message msg = msgQueue[(int) ((ridx)%msgMax)];
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				ret = true;
				ridx++;
			} catch (InterruptedException e) {
				if(ridx == widx){
					lock.unlock();
					return ret;
				}
				Message msg = msgQueue[(int) ((ridx)%msgMax)];
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				ret = true;
				ridx++;
			} catch (Throwable e) {
				if(ridx == widx){
					lock.unlock();
					return ret;
				}
				Message msg = msgQueue[(int) ((ridx)%msgMax)];
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				ret = true;
				ridx++;
			}
			lock.unlock();
			return ret;
		}
	}
	public boolean sendMessage(int what, Object obj){
		// Sleeps in 10 ms steps while msgMax - 2 or more messages are pending, so with a capacity
		// of 8, senders wait once 6 are queued. close ends this wait.
		while(isRun && (widx-ridx) >= (msgMax-2)){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				
			}
		}
		try {
			lock.lock();
			int setIdx = (int) ((widx)%msgMax);
			msgQueue[setIdx].what = what;
			msgQueue[setIdx].obj = obj;
			// widx advances only after the slot is filled, and signalAll then wakes any reader
			// blocked in waitMessage.
			widx++;
			condition.signalAll();
		} catch (Throwable e) {
			
		}
		lock.unlock();
		return true;
	}
	public boolean sendMessage(int what, int arg1, Object obj){
		while(isRun && (widx-ridx) >= (msgMax-2)){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				
			}
		}
		try {
			lock.lock();
			int setIdx = (int) ((widx)%msgMax);
			msgQueue[setIdx].what = what;
			msgQueue[setIdx].obj = obj;
			msgQueue[setIdx].arg1 = arg1;
			widx++;
			condition.signalAll();
		} catch (Throwable e) {
		}
		lock.unlock();
		return true;
	}
}

/*
 * Sticky service paired with MyGuardService: onCreate and onDestroy start and bind the guard, and
 * a dropped binding triggers a rebind. onCreate also looks up the foreground methods by
 * reflection. It keeps startForeground and stopForeground when they are found; otherwise it
 * resolves setForeground, or fails with IllegalStateException. startForegroundCompat and
 * stopForegroundCompat then choose among those handles, the direct platform calls, and a
 * setForeground path that posts or cancels the notification itself, according to mReflectFlg and
 * the SDK level.
 */
package www.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;

public class MyService extends Service{  

    private NotificationManager mNM;
    /**
     * Reflective handles filled by onCreate; the start/stop pair is null when startForeground is
     * missing, and mSetForeground is set only in that case.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Parameter type lists passed to getMethod for the lookups in onCreate.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {boolean.class};    
	private static final Class<?>[] mStartForegroundSignature = new Class[] {int.class, Notification.class};  
    private static final Class<?>[] mStopForegroundSignature = new Class[] {boolean.class};  
    
    private static final int NOTIFICATION_ID = 1; 
    
    private static final String TAG = "MyService";  
    
    private Timer timer;
    private Handler handler = new Handler();
    private boolean isRun = false;
    /**
     * Selects the reflective path in the compat methods; while false, they call the platform API
     * directly according to the SDK level.
     */
    private boolean mReflectFlg = false;

    /**
     * Argument arrays reused on every reflective call; each call overwrites the previous values
     * before invoking.
     */
    private Object[] mSetForegroundArgs = new Object[1];  
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];    
    
    public IBinder onBind(Intent intent) { 
    	
    	Log.e(TAG, "onBind: ");
        
        return null;  
    }
    
    /**
     * Calls method on this service; reflection failures are logged and swallowed, so the caller
     * carries on as if the call had worked.
     */
    void invokeMethod(Method method, Object[] args) {  
        try {  
            method.invoke(this, args);  
        } catch (InvocationTargetException e) {  
            // Should not happen.  
            Log.w("ApiDemos", "Unable to invoke method", e);  
        } catch (IllegalAccessException e) {  
            // Should not happen.  
            Log.w("ApiDemos", "Unable to invoke method", e);  
        }  
    }
   
	/**
	 * Puts the service in the foreground with notification under id, either by reflective
	 * startForeground or by setForeground(true) plus posting the notification through mNM.
	 */
	void startForegroundCompat(int id, Notification notification) {  
        // If we have the new startForeground API, then use it.
		
        if (mReflectFlg) {
        	
        	if (null != mStartForeground) {
        		mStartForegroundArgs[0] = Integer.valueOf(id);  
        		mStartForegroundArgs[1] = notification;  
        		invokeMethod(mStartForeground, mStartForegroundArgs);  
        		return;  
        	}
        
        	// Fall back on the old API.
        	mSetForegroundArgs[0] = Boolean.TRUE;  
        	invokeMethod(mSetForeground, mSetForegroundArgs);  
        	// setForeground takes only a flag, so the notification has to be posted separately.
        	mNM.notify(id, notification);  
        	
        }else{
        	
        	// API level 5 is where Service.startForeground became available.
        	if (Build.VERSION.SDK_INT >= 5)
        	{
                startForeground(id, notification);
        	}else{
            	// Fall back on the old API.
            	mSetForegroundArgs[0] = Boolean.TRUE;  
            	invokeMethod(mSetForeground, mSetForegroundArgs);  
            	mNM.notify(id, notification);  
        	}
        }
    }

    /**
     * Leaves the foreground state and removes the notification, following the same choice of path
     * as startForegroundCompat.
     */
    void stopForegroundCompat(int id) {  
        // If we have the new stopForeground API, then use it.
    	
        if (mReflectFlg) {
        	
        	if (null != mStopForeground) {
            	mStopForegroundArgs[0] = Boolean.TRUE;
            	invokeMethod(mStopForeground, mStopForegroundArgs);
            	return;
        	}
    	
        	// Fall back on the old API.  Note to cancel BEFORE changing the
        	// foreground state, since we could be killed at that point.
        	mNM.cancel(id);  
        	mSetForegroundArgs[0] = Boolean.FALSE;  
        	invokeMethod(mSetForeground, mSetForegroundArgs);  
 
        }else{
        	
        	if (Build.VERSION.SDK_INT >= 5)
        	{
                // Passing true also removes the foreground notification.
                stopForeground(true);
        	}else{
            	// Fall back on the old API.  Note to cancel BEFORE changing the
            	// foreground state, since we could be killed at that point.
            	mNM.cancel(id);  
            	mSetForegroundArgs[0] = Boolean.FALSE;  
            	invokeMethod(mSetForeground, mSetForegroundArgs);  
        	}
        }
    }
    
    @Override  
    public void onCreate() {
        super.onCreate();
        
        BindService();
        
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
          
        try {  
        	
        	// getMethod finds public methods inherited from Service; once both are found, onCreate
        	// returns and leaves mSetForeground null.
        	mStartForeground = MyService.class.getMethod("startForeground", mStartForegroundSignature);  
        	mStopForeground = MyService.class.getMethod("stopForeground", mStopForegroundSignature);
        	// With the new API, the old setForeground is not needed.
        	return;
        	
        } catch (NoSuchMethodException e) {  
        	
            // Running on an older platform.  
        	mStopForeground = mStartForeground = null;
        	
        }
        
        try {  
        	
            // Reached only without startForeground; onCreate throws IllegalStateException if
            // setForeground(boolean) is not found either.
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);  
            
        } catch (NoSuchMethodException e) {  
        	
            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");  
            
        }

    }
    
    private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
        	
		}
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected: 0000");
			BindService();
		}
	};
	
	private void BindService(){
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this,MyGuardService.class));
		// Uses the same start-then-bind pairing that MyGuardService uses toward this class, so
		// each service revives the other.
		startService(intent);
		bindService(intent, conn, Context.BIND_IMPORTANT);
	}
	
	private void initRemoteService(){
        
       }

    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
    	Log.e(TAG, "onStartCommand>>> ");
        
        initRemoteService();  
        
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;  
    }  
  
    @SuppressWarnings({ "deprecation", "static-access" })  
    @Override  
    public void onDestroy() {
        
        super.onDestroy();
        
        // Restarts and rebinds the guard from a service that is going away.
        BindService();
    }
}

/*
 * Starts and binds MyService when created and again when destroyed, and rebinds whenever that
 * binding drops; MyService does the same toward this class, so each one restarts the other.
 */
package www.push;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class MyGuardService extends Service{

    private String mName;
    private static final String TAG = "MyGuardService";
    
    private void BindService(){
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this, MyService.class));
		// Starting before binding keeps MyService running on its own rather than only while bound;
		// BIND_IMPORTANT marks it as important to this client.
		startService(intent);
		bindService(intent, conn, Context.BIND_IMPORTANT);
		Log.e(TAG, "BindService");
    }
    
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
        	
		}
		public void onServiceDisconnected(ComponentName name) {
			BindService();
		}
	};
	
    public IBinder onBind(Intent intent) {  
        return null;  
    }

    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;  
    }
    
    @Override  
    public void onCreate() {  
        super.onCreate();
        
        BindService();
    
        Log.e(TAG, "onCreate:"); 
          
    }

    @Override  
    public void onDestroy() {  
        Log.e(TAG, "onDestroy: ");
        BindService();
        super.onDestroy();  
    }
}

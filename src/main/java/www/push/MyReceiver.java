/*
 * Starts MyService for any broadcast this receiver gets; the intent's action and extras are not
 * examined.
 */
package www.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {  
    
    @Override  
    public void onReceive(Context context, Intent intent) {
    	
    	Log.e("MyReceiver", "MyReceiver");
        Intent serviceIntent = new Intent(context, MyService.class);
        context.startService(serviceIntent);
        
    }  
}

/*
 * Wraps one Android GATT client connection to a single BLE device and relays its events to
 * listener objects the caller sets. initialize must run first to get the BluetoothAdapter. connect
 * then opens a connection whose callbacks arrive in mGattCallback, which forwards connection,
 * discovery and characteristic events to the four listener fields. mBluetoothGatt is shared by the
 * caller-facing methods and the callback, and either side may close it and set it to null. The
 * read, notify and write helpers only act while it is non-null. A separate pair of helpers turns a
 * SYWBluetoothGatt holder into text and back, and saves that text in SharedPreferences.
 */
package www.vscomm.net.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class BluetoothLeClass {
	
    private final static String TAG = "BLETAG";
    private Context mContext = null;
 
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    /**
     * The single live connection: null before connect, after close, and after a state change that
     * reports a failed status.
     */
    private BluetoothGatt mBluetoothGatt;
    
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;
    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;

    private SYWBluetoothGatt mSYWBluetoothGatt;
    
    /**
     * Turns the holder into text that SharedPreferences can store. The BluetoothGatt it holds is
     * transient and not written.
     */
    private String serialize(SYWBluetoothGatt gatt) throws IOException {
    	ByteArrayOutputStream bo = new ByteArrayOutputStream();
    	ObjectOutputStream oo = new ObjectOutputStream(bo);
    	oo.writeObject(gatt);
    	// ISO-8859-1 maps every byte 0x00..0xFF to exactly one char, so deSerialization can
    	// rebuild the same bytes; URL encoding then makes them printable, e.g. byte 0xAC becomes
    	// char U+00AC and then "%C2%AC".
    	String str = URLEncoder.encode(bo.toString("ISO-8859-1"), "UTF-8");
    	oo.close();
    	bo.close();
    	Log.d("serial", "serialize str ="+str);
    	return str;
    }
    
    /**
     * Reverses serialize step by step: URL-decode, map chars back to bytes with the same charset,
     * then read the object; the transient gatt comes back null, and a stream holding another type
     * fails at the cast.
     */
    private SYWBluetoothGatt deSerialization(String str) throws IOException, ClassNotFoundException {
    	str = URLDecoder.decode(str, "UTF-8");
    	ByteArrayInputStream bi = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
    	ObjectInputStream ois = new ObjectInputStream(bi);
    	SYWBluetoothGatt gatt = (SYWBluetoothGatt)ois.readObject();
    	ois.close();
    	bi.close();
    	return gatt;
    }
    	
    /**
     * Uses the prefs file "blegatt" with the key "blegatt"; commit writes synchronously before
     * returning.
     */
    void saveObject(String text){
    	SharedPreferences sp = mContext.getSharedPreferences("blegatt", mContext.MODE_PRIVATE);   
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString("blegatt", text);
    	editor.commit();
    }
    
    String getObject(){  
    	SharedPreferences sp = mContext.getSharedPreferences("blegatt", mContext.MODE_PRIVATE); 
    	// Null when saveObject has never stored anything.
    	return sp.getString("blegatt", null);
    	
    }
    /**
     *定义接口
     */
    
    public interface OnConnectListener {
    	public void  onConnect(BluetoothGatt gatt);
    }
    
    public interface OnDisconnectListener {
        
    	public void  onDisconnect(BluetoothGatt gatt);
        }
    
    public interface OnServiceDiscoverListener {
    	
    public void onServiceDiscover( BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
  
    /**
    * CallBack when data is received
    */
    public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,    int status);
            /**
            * CallBack when data is send
            */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    /**
     * Fed from onCharacteristicChanged, meaning a notification or indication pushed by the device,
     * with status fixed at 0, the value of GATT_SUCCESS.
     */
    public void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
     }

    /**
     * 设置接口
     */
    public void setOnConnectListener(OnConnectListener l) {
    	mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
    	mOnDisconnectListener = l;
    }
            
    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
    mOnServiceDiscoverListener = l;
    }
 
    public void setOnDataAvailableListener(OnDataAvailableListener l) {
    mOnDataAvailableListener = l;
    }
    
    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
     private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
     @Override
     public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
         // Android runs these callbacks on a Bluetooth binder thread, so every listener below runs
         // off the main thread.
         super.onConnectionStateChange(gatt, status, newState);
         
         Log.d(TAG, "onConnectionStateChange:status :"+status+" newState:"+newState);
         if (status == BluetoothGatt.GATT_SUCCESS) {
        	 Log.d(TAG,"success");
         } else {
        	 Log.d(TAG,"failed");
        	 // A failed status closes and drops the stored connection before newState is looked
        	 // at, so a later connect starts from a fresh object.
        	 if(mBluetoothGatt != null){
        		 mBluetoothGatt.close();
        		 mBluetoothGatt = null;
        	 } 
         }
         
         // onConnect gets the callback's own gatt argument, which is still valid even if
         // mBluetoothGatt was just set to null; in that case service discovery is skipped.
         if (newState == BluetoothProfile.STATE_CONNECTED) {
             if(mOnConnectListener != null){
        	     mOnConnectListener.onConnect(gatt);
        	 }
             
             // Attempts to discover services after successful connection.
             if(mBluetoothGatt != null && !mBluetoothGatt.discoverServices()){
                   Log.e(TAG, "discoverServices:false");
             }
             
         } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
     
             // On a disconnect with success status the connection is not closed here, so the
             // caller must still call close to release it.
             Log.e(TAG, "Disconnected from GATT server."+mBluetoothGatt);
             
             if(mOnDisconnectListener != null){
            	 mOnDisconnectListener.onDisconnect(gatt);
             }
         }
        }
     
     @Override
     public void onServicesDiscovered(BluetoothGatt gatt, int status) {
         super.onServicesDiscovered(gatt, status);
         // A failed discovery and a missing listener both end up in the warning log, so the
         // listener is only called for a successful discovery.
         if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
             mOnServiceDiscoverListener.onServiceDiscover(gatt);
         } else {
             Log.w(TAG, "onServicesDiscovered received: " + status);

         }
     }
     
     @Override
     public void onCharacteristicRead(BluetoothGatt gatt,
                     BluetoothGattCharacteristic characteristic, int status) {
         super.onCharacteristicRead(gatt, characteristic, status);

         if (mOnDataAvailableListener != null) {
             mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
         }
     }
     
     @Override
     public void onCharacteristicWrite(BluetoothGatt gatt,
                     BluetoothGattCharacteristic characteristic, int status) {
         super.onCharacteristicWrite(gatt, characteristic, status);

         if (mOnDataAvailableListener != null) {
             mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic, status);
         }
     }
     
     @Override
     public void onCharacteristicChanged(BluetoothGatt gatt,
                     BluetoothGattCharacteristic characteristic) {
         super.onCharacteristicChanged(gatt, characteristic);
         
         if (mOnDataAvailableListener != null) {
             mOnDataAvailableListener.onCharacteristicRecved(gatt, characteristic, 0);
         }
     }
    };
    
    /**
     * Only stores the context; it is later used for the system service, connectGatt and
     * SharedPreferences, and nothing else happens until initialize.
     */
    public BluetoothLeClass(Context c) {
    	mContext = c; 
    }
    
    /**
     * The manager is fetched once and reused on later calls, but the adapter is fetched again each
     * time; false means BLE cannot be used and connect will refuse.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) 
        {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
        }
        
        return true;
    }
    
    /**
     * Closes any earlier connection first so at most one is held. autoConnect false makes a direct
     * attempt. True only means connectGatt returned an object; the outcome arrives later in
     * onConnectionStateChange. A malformed address makes getRemoteDevice throw
     * IllegalArgumentException rather than return null.
     */
    public boolean connect(final String address) {
    	
    	boolean bReturn = false;
    	Log.e(TAG, "connect....");
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address." );
            bReturn = false;
        }else {

        	//如果连接已存在
        	if (mBluetoothGatt != null) {
        		mBluetoothGatt.close();
        		mBluetoothGatt = null;
        	}
    	
        	final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        	
        	if (device == null) {
        		Log.e(TAG, "Device not found.  Unable to connect.");
        		bReturn = false;
        	}else{
        	  mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

        	  if(mBluetoothGatt != null){
        	    Log.e(TAG, "Trying to create a new connection:"+ mBluetoothGatt +" address:" +address);
        	    mBluetoothDeviceAddress = address;
        	    bReturn = true;
        	  }else{
        		  bReturn = false;
        	  }
        	}
        }
        
        return bReturn;
    }
    
    /**
     * Only asks the stack to disconnect; the result comes as STATE_DISCONNECTED, and the object
     * stays open until close.
     */
    public void disconnect() {
        
    	Log.e(TAG, "mBluetoothGatt disconnect:"+ mBluetoothGatt);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
       }
    }
    
    /**
     * Once the field is null, repeated calls return early.
     */
    public void close() {
        if(mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        Log.e(TAG, "mBluetoothGatt close");
    }
    
    /**
     * Asynchronous: the value comes back through onCharacteristicRead, and a request that can't be
     * sent is silently dropped.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Only switches local delivery to onCharacteristicChanged; the device's client configuration
     * descriptor is not written here.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                Log.e(TAG, "setCharacteristicNotification false");
                return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * True means the stack accepted the write into its queue; completion is reported in
     * onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
        	Log.e(TAG, "writeCharacteristic false");
                return false;
        }
        
        if(!mBluetoothGatt.writeCharacteristic(characteristic)){
        	return false;
        }

        return true;
    }
    
    //获取设备支持的GATT服务
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when there is no connection; the list holds services only after discovery has
        // finished.
        if (mBluetoothGatt == null) 
        	return null;

        return mBluetoothGatt.getServices();
    }
}

/*
 * Scans for Bluetooth LE devices whose names pass blenameFilter, keeps a list of them with an
 * aging counter, connects to one by name and exchanges data with it through GATT characteristics.
 * Scan callbacks and GATT listeners post messages to myHandle, whose messageProcess updates the
 * shared lists on that handler's thread. Scan start and stop run on the scanWorker thread, and a
 * background thread ages the list entries about once a second. Events for the app go as BLE_MSG_*
 * codes to the handler given to setHandler, so setHandler must be called before they are
 * delivered. sendData can write only once a write characteristic has been set, which
 * displayGattServices does after service discovery.
 */
package www.vscomm.net.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLE implements Runnable {
	private static BLE singleton = null;
	private static Context mCtx;
	/**
	 * True while an LE scan is running. After construction it is changed only inside scanWorker
	 * tasks under the BLE.this lock, and the aging thread and MSG_RESCAN read it to decide whether
	 * to act.
	 */
	private boolean scanenable = false;
	final String TAG = "BLETAG";
	/**
	 * Found devices, one entry per device accepted by addDevice; the aging thread, messageProcess
	 * and the public lookups all walk it by index.
	 */
	public ArrayList<BluetoothDeviceArray> mLeDevices;
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Entry chosen by connect; sendData writes to its characteristic and returns -1 while this is
	 * null. It is cleared by disconnect and by the disconnect listener.
	 */
	public BluetoothDeviceArray connectBluetoothDevice = null;
	public BluetoothManager mBluetoothManager;
	private BluetoothLeClass mBLE;
	public BluetoothLeScanner bluetoothLeScanner;
	private final static int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

	/**
	 * Lifetime of a list entry in aging ticks of about one second. A fresh or refreshed entry
	 * starts at 9, a rescan is requested at 4 (five ticks later), and the app is told to delete it
	 * at 0 (nine ticks later).
	 */
	private static final int BLE_ACTIVES = (9);

	/**
	 * One found device, the write characteristic picked for it (null until service discovery
	 * selects one), and its remaining aging ticks.
	 */
	public class BluetoothDeviceArray {
		public BluetoothDevice device;
		public BluetoothGattCharacteristic characteristic;
		public int activeTicks;
	}
	
	/**
	 * Last status values read from a device's manufacturer-specific advertising data; a change in
	 * the four compared fields triggers BLE_MSG_DEVICE_UPDATE.
	 */
	public class DeviceBDInfo{
		long date;
		byte pwcap;
		byte connected4g;
		byte ver = 0;
		byte sync;
		byte g4_sim_status;
		byte g4_step_status;
	}
	/**
	 * Status per advertised device name, created by the scan callback the first time a name passes
	 * blenameFilter.
	 */
	public Map<String, DeviceBDInfo> devBDInfo = new HashMap<String, DeviceBDInfo>();
	
	
	/**
	 * App handler for BLE_MSG_* events; while it is null, most events are not sent and queued GATT
	 * objects are dropped without their services being set up.
	 */
	private Handler mMsgHandler;
	boolean clearResult = false;

	public void setHandler(Handler h) {
		mMsgHandler = h;
	}

	/**
	 * The lock is the given context object, so only callers passing the same context are
	 * serialized. Each call also replaces the stored context with the one passed.
	 */
	public static BLE getInstance(Context ctx) {
		synchronized (ctx) {
			if (singleton == null) {
				singleton = new BLE(ctx);
			}
			mCtx = ctx;
			return singleton;
		}
	}

	/**
	 * Posted rather than done directly so the lists are cleared on myHandle's thread, the thread
	 * that fills them; unlike ON_MSG_REMOVE it does not restart scanning.
	 */
	public void clearScan() {
		myHandle.sendEmptyMessage(BLE_MSG_CLEAR_SCAN);
	}

	/**
	 * If there is no adapter or initialize fails, construction stops early: no listeners are set,
	 * myHandle stays null and the aging thread is not started, so methods that post to myHandle
	 * cannot be used on that instance.
	 */
	public BLE(Context ctx) {
		isExit = false;
		mCtx = ctx;
		scanenable = false;
		arrayListGatt = new ArrayList<BluetoothGatt>();
		arrayListDevice = new ArrayList<BluetoothDevice>();
		mHandler = new Handler();
		mLeDevices = new ArrayList<BluetoothDeviceArray>();

		mBluetoothManager = (BluetoothManager) mCtx
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return;
		}

		mBluetoothAdapter.enable();
		mBLE = new BluetoothLeClass(ctx);

		if (!mBLE.initialize()) {
			return;
		}

		mBluetoothAdapter.cancelDiscovery();
		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
		mBLE.setOnDisconnectListener(mOnServiceDisconnect);
		mBLE.setOnConnectListener(mOnServiceConnect);

		// The Handler binds to the Looper of the constructing thread, so the object must be built
		// on a thread that has one, and messageProcess runs on that thread.
		myHandle = new Handler() {
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		new Thread() {
			public void run() {
				// The loop ends once the static isExit is set. Entries tick only while scanning,
				// so they keep their count while the scan is off.
				while (!isExit) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						if (scanenable) {
							for (int i = 0; i < mLeDevices.size(); i++) {
								BluetoothDeviceArray entry = mLeDevices.get(i);
								if (entry.activeTicks > 0) {
									entry.activeTicks--;
									// With BLE_ACTIVES at 9 this fires at 4 ticks left, restarting
									// the scan before the entry expires.
									if (entry.activeTicks == (BLE_ACTIVES - 5)) {
										myHandle.sendEmptyMessage(BLE.MSG_RESCAN);
									} else if (entry.activeTicks == 0) {
										byte[] nameBytes = new byte[entry.device.getName()
												.getBytes().length];
										System.arraycopy(entry.device.getName()
												.getBytes(), 0, nameBytes, 0, nameBytes.length);
										Message msg = Message.obtain();
										Bundle bundle = new Bundle();
										bundle.putByteArray("BLE_NAME", nameBytes);
										msg.setData(bundle);
										msg.what = BLE.BLE_MSG_DEVICE_DELETE;
										mMsgHandler.sendMessage(msg);
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}


	/**
	 * Runs on myHandle's thread, so the list changes made here happen in message order.
	 */
	private void messageProcess(Message msg) {

		Bundle data = msg.getData();
		switch (msg.what) {
		case ON_MSG_DISCONNECT:
			Log.e("TAG", "ON_MSG_DISCONNECT ");
			break;
		case ON_MSG_CONNECT:
			break;
		case BLE_MSG_CLEAR_SCAN:
			try {
				arrayListGatt.clear();
			} catch (Exception e) {
			}
			try {
				arrayListDevice.clear();
			} catch (Exception e) {
			}
			try {
				mLeDevices.clear();
			} catch (Exception e) {
			}
			Log.e("ON_MSG_REMOVE", "ON_MSG_REMOVE");

			break;
		// Drains the GATT queue one object per 200 ms and pairs each with mBLE's current service
		// list. The handler thread is blocked for the whole drain, and BLE_MSG_FIND_SERVICE goes
		// out once the queue is empty.
		case ON_MSG_DISCOVER_SERVICE:
			Log.e("TAG", "ON_MSG_DISCOVER_SERVICE ");
			while (arrayListGatt.size() > 0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mMsgHandler != null) {
					// Same lock as the discovery listener that appends to arrayListGatt, so the
					// size check and the removal see the same list.
					synchronized (this) {
						if (arrayListGatt.size() > 0) {
							displayGattServices(mBLE.getSupportedGattServices(),
									arrayListGatt.get(0));
							arrayListGatt.remove(0);
						}
					}
				} else
					synchronized (this) {
						arrayListGatt.remove(0);
					}
			}
			if (mMsgHandler != null)
				mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_SERVICE);

			break;
		// Clears every list and then posts MSG_SCAN_ENABLE, which is handled after this message,
		// so scanning restarts with an empty device list.
		case ON_MSG_REMOVE: {
			try {
				arrayListGatt.clear();
			} catch (Exception e) {
			}
			try {
				arrayListDevice.clear();
			} catch (Exception e) {
			}
			try {
				mLeDevices.clear();
			} catch (Exception e) {
			}
			scanEnable(true);
			break;
		}

		case MSG_SCAN_DISABLE:
			__scanEnable(false);
			break;
		// Refreshes an existing entry by exact name. If it had already aged to zero, the app is
		// told again with BLE_MSG_FIND_DEVICE, and in every case its ticks return to BLE_ACTIVES.
		case MSG_SCAN_RESULT:
			try {
				if (data != null) {
					String name = data.getString("BLE_NAME");
					if (name != null) {
						for (int i = 0; i < mLeDevices.size(); i++) {
							if (mLeDevices.get(i).device != null) {
								if (mLeDevices.get(i).device.getName().equals(
										name)) {
									if(mMsgHandler!=null)
										if(mLeDevices.get(i).activeTicks<1)
										{
											byte[] nameBytes = new byte[name
													.getBytes().length];
											System.arraycopy(name
													.getBytes(), 0, nameBytes, 0, nameBytes.length);
											Message msg2 = Message.obtain();
											Bundle bundle = new Bundle();
											bundle.putByteArray("BLE_NAME", nameBytes);
											msg2.setData(bundle);
											msg2.what = BLE_MSG_FIND_DEVICE;
											mMsgHandler.sendMessage(msg2);										
										}
									{
										mLeDevices.get(i).activeTicks = BLE_ACTIVES;
									}
									break;
								}

							}
						}
						for (int i = 0; i < mLeDevices.size(); i++) {
							if (mLeDevices.get(i).device.getName().substring(0,
									16).equals(name.substring(0, 16))) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			break;
		// arg1 is the index addDevice gave the device in arrayListDevice; the bounds check drops
		// the message if the list was cleared before it was handled.
		case MSG_SCAN_RESULT_NEW:
			try {
				if (arrayListDevice.size() >= 1 && msg.arg1 < arrayListDevice.size()) {

					BluetoothDevice device = arrayListDevice.get(msg.arg1);
					BluetoothDeviceArray entry = new BluetoothDeviceArray();
					entry.device = device;
					entry.characteristic = null;
					mLeDevices.add(entry);
					entry.activeTicks = BLE_ACTIVES;
					if (mMsgHandler != null) {
						byte[] nameBytes = new byte[device.getName().getBytes().length];
						System.arraycopy(device.getName().getBytes(), 0, nameBytes, 0,
								nameBytes.length);
						Message msg2 = Message.obtain();
						Bundle bundle = new Bundle();
						bundle.putByteArray("BLE_NAME", nameBytes);
						msg2.setData(bundle);
						msg2.what = BLE_MSG_FIND_DEVICE;
						mMsgHandler.sendMessage(msg2);

					}

				}
			} catch (Exception e) {
			}
			break;

		case MSG_SCAN_ENABLE:
			__scanEnable(true);
			break;
		// Only restarts a scan that scanenable shows as running when this message is handled.
		case MSG_RESCAN:
			if (scanenable) {
				__scanEnable(false);
				__scanEnable(true);
			}
			break;
		}
	}

	/**
	 * Stores c on the first entry whose device equals the given one (BluetoothDevice equality
	 * compares addresses). A device not in mLeDevices is ignored, which leaves sendData without a
	 * write point.
	 */
	public void setWritePoint(BluetoothDevice device,
			BluetoothGattCharacteristic c, boolean notify) {
		for (int i = 0; i < mLeDevices.size(); i++) {
			if (mLeDevices.get(i).device.equals(device)) {
				mLeDevices.get(i).characteristic = c;
				break;
			}
		}
	}

	/**
	 * Removes the first entry with this exact name from both lists; dropping it from
	 * arrayListDevice means addDevice treats the next advertisement from that device as new.
	 */
	public void removeDevice(String name) {
		for (int i = 0; i < mLeDevices.size(); i++) {
			if (mLeDevices.get(i).device.getName().equals(name)) {
				if (arrayListDevice.size() > 0
						&& arrayListDevice.contains(mLeDevices.get(i).device)) {
					arrayListDevice.remove(mLeDevices.get(i).device);
				}

				mLeDevices.remove(i);
				break;
			}
		}
	}

	public void addDevice(BluetoothDevice device) {

		if (device.getName().toString() == null) {
			return;
		}

		// Each device is accepted once until removed; arg1 carries its index so messageProcess can
		// build the mLeDevices entry on myHandle's thread.
		if (arrayListDevice.contains(device) != true) {
			arrayListDevice.add(device);
			Message msg = Message.obtain();
			msg.what = MSG_SCAN_RESULT_NEW;
			msg.arg1 = arrayListDevice.size() - 1;
			myHandle.sendMessage(msg);
		}

	}

	/**
	 * Both directions are posted to myHandle and then handed to scanWorker, so they take effect in
	 * call order.
	 */
	public void scanEnable(boolean enable) {
		if (enable) {
			myHandle.sendEmptyMessage(MSG_SCAN_ENABLE);
		} else {
			myHandle.sendEmptyMessage(MSG_SCAN_DISABLE);
		}
	}

	/**
	 * Runs on the Bluetooth stack's callback thread. Any exception, such as reading past the end
	 * of the record, is caught and the advertisement is ignored.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			try {
				String name = device.getName();
				if (blenameFilter(name)) {
					DeviceBDInfo info = devBDInfo.get(name);
					if (info == null) {
						info = new DeviceBDInfo();
						info.date=0;
						info.sync = 0;
						info.pwcap = 0x6e;
						devBDInfo.put(name, info);
					}
					addDevice(device);
					// Walk the advertisement records looking for manufacturer data (type 0xFF)
					int i = 0;
					// Each record is a length byte, a type byte and then data, so adding length+1
					// moves to the next record; only records starting below offset 30 are checked.
					while (i < 30) {
						if (scanRecord[i + 1] == -1) {
							// Offsets for a manufacturer record at offset o: the version comes
							// from o+2, then after i += 2 the SIM, step, 4G and power bytes come
							// from o+5 to o+8, and o+3 and o+4 are not read. For o = 7 these are
							// bytes 9 and 12 to 15.
							info.ver = scanRecord[i + 2];
							i+=2;
							byte isSim = scanRecord[i + 3];
							byte isStep = scanRecord[i + 4];
							byte conn4g = scanRecord[i + 5];
							byte pwcap = scanRecord[i + 6];
							// Only these four fields are compared, so a change in the version
							// alone sends no BLE_MSG_DEVICE_UPDATE.
							if (info.pwcap != pwcap || conn4g!=info.connected4g
									|| isSim!=info.g4_sim_status || isStep!=info.g4_step_status){
								info.g4_sim_status = isSim;
								info.g4_step_status = isStep;
								info.connected4g = conn4g;
								info.pwcap = pwcap;
								Message msg = Message.obtain();
								msg.what = BLE.BLE_MSG_DEVICE_UPDATE;
								if(mMsgHandler!=null)
									mMsgHandler.sendMessage(msg);
							}
							break;
						}
						i += (scanRecord[i] + 1);
					}

				}
			} catch (Exception e) {

			}
		}
	};
	
	/**
	 * The scanenable check makes repeated enables or disables no-ops. The calls run one at a time
	 * on one worker thread, in the order they were made, so a rescan's disable comes before its
	 * enable.
	 */
	private void __scanEnable(final boolean enable) {
		scanWorker.execute(new Runnable() {
			public void run() {
				// BLE.this is also the lock around the GATT queue's add and drain, so a scan
				// toggle waits while either holds it.
				synchronized (BLE.this) {
					if (enable) {
						if (scanenable == false) {
							mBluetoothAdapter.startLeScan(mLeScanCallback);
							scanenable = true;
							Log.e("BLETAG", "startLeScan");
						}
					} else {
						if (scanenable == true) {
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							scanenable = false;
							Log.e("BLETAG", "stopLeScan");
						}
					}

				}
			}
		});
	}
	
	private BluetoothLeClass.OnConnectListener mOnServiceConnect = new BluetoothLeClass.OnConnectListener() {

		@Override
		public void onConnect(BluetoothGatt gatt) {
			Log.e(TAG, "OnConnectListener");
			// Only reports the link to the app; services are handled later through the discovery
			// listener.
			if (mMsgHandler != null) {
				Log.e(TAG, "OnConnectListener:" + BLE.BLE_MSG_CONNECTED);
				mMsgHandler.sendEmptyMessage(BLE.BLE_MSG_CONNECTED);
			}
		}
	};
	private BluetoothLeClass.OnDisconnectListener mOnServiceDisconnect = new BluetoothLeClass.OnDisconnectListener() {

		@Override
		public void onDisconnect(BluetoothGatt gatt) {
			Log.e(TAG, "OnDisconnectListener");
			if (mMsgHandler != null) {
				Log.e(TAG, "OnDisconnectListener:" + BLE.BLE_MSG_DISCONNECT);
				mMsgHandler.sendEmptyMessage(BLE.BLE_MSG_DISCONNECT);
			}
			// Clearing the selected entry makes sendData return -1 until connect picks a device
			// again.
			connectBluetoothDevice = null;
			mBLE.close();
		}
	};

	/**
	 * Always returns true. It calls mBLE.disconnect only when a device is selected; the disconnect
	 * listener may then fire and send BLE_MSG_DISCONNECT.
	 */
	public boolean disconnect() {
		Log.e(TAG, "disconnect");
		if (connectBluetoothDevice != null) {
			mBLE.disconnect();
			connectBluetoothDevice = null;
		}

		return true;
	}

	/**
	 * Returns the address of the first entry whose name equals name exactly, or null when none
	 * matches; entries with no name are skipped.
	 */
	public String getAddress(String name) {
		if (name == null)
			return null;
		if (mLeDevices == null)
			return null;
		for (int i = 0; i < mLeDevices.size(); i++) {
			if (mLeDevices.get(i).device.getName() != null) {
				if (mLeDevices.get(i).device.getName().toString()
						.equals(name)) {
					return mLeDevices.get(i).device.getAddress().toString();
				}
			}
		}
		return null;
	}

	/**
	 * Drops any current link first, so at most one device is selected. The entry is selected
	 * before mBLE.connect, the result is what that call returned, and the link itself is reported
	 * later as BLE_MSG_CONNECTED.
	 */
	public boolean connect(String name) {

		disconnect();
		if (name == null)
			return false;
		if (mLeDevices == null)
			return false;
		for (int i = 0; i < mLeDevices.size(); i++) {
			Log.e("BLE", name + "==" + mLeDevices.get(i).device.getName());
			if (mLeDevices.get(i).device.getName() != null) {
				if (mLeDevices.get(i).device.getName().toString()
						.equals(name)) {
					try {
						boolean started = false;
						
						connectBluetoothDevice = mLeDevices.get(i);
						started = mBLE.connect(mLeDevices.get(i).device.getAddress()
								.toString());
						Log.e(TAG, "connected:" + started + " characteristic:"
								+ connectBluetoothDevice.characteristic+" address:"+mLeDevices.get(i).device.getAddress().toString());
						return started;
					} catch (Exception e) {
						Log.e("BLE", name + "==" + e.toString());
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Accepts names starting with NetCam, Audio or DoorW, or containing AudioExplorer anywhere.
	 * For example, MyAudioExplorer passes only through the last check, while XNetCam fails. Null
	 * names are rejected, which keeps unnamed devices out of the lists.
	 */
	boolean blenameFilter(String name) {
		if (name == null)
			return false;
		if (name.indexOf("NetCam") == 0) {
			return true;
		}
		if (name.indexOf("Audio") == 0) {
			return true;
		}
		if (name.indexOf("DoorW") == 0) {
			return true;
		}

		if (name.indexOf("AudioExplorer") > -1) {
			return true;
		}

		return false;
	}

	/**
	 * Works on services whose UUID text starts with 0000fff0 or 00006612. Within them,
	 * notify-capable characteristics get notifications enabled, and one whose UUID starts with
	 * 0000fff1 or 00009075 becomes the write point; if several match, the last one set wins.
	 */
	private void displayGattServices(List<BluetoothGattService> supportedGattServices, BluetoothGatt gatt) {

		for (BluetoothGattService gattService : supportedGattServices) {
			Log.e(TAG, " service :" + gattService.getUuid().toString());
			if (gattService.getUuid().toString().substring(0, 8)
					.equals("0000fff0")
					|| gattService.getUuid().toString().substring(0, 8)
							.equals("00006612")) {
				Log.e(TAG, " service ok:" + gattService.getUuid().toString());
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					int property = gattCharacteristic.getProperties();
					Log.e(TAG,
							" Character :"
									+ gattCharacteristic.getUuid().toString()
									+"  property : "+String.format("%x", property));
					// A notify-capable characteristic gets notifications enabled locally, and
					// ENABLE_NOTIFICATION_VALUE is written to each of its descriptors. Only one GATT
					// operation may be pending, so a write the stack refuses while the one before is
					// still going is tried again, up to 10 times 100 ms apart.
					if((property&BluetoothGattCharacteristic.PROPERTY_NOTIFY)>0){
						Log.e(TAG, "NOTIFY:" + gattCharacteristic.getUuid().toString());
						mBLE.setCharacteristicNotification(gattCharacteristic, true);
						List<BluetoothGattDescriptor> lstDescriptor=gattCharacteristic.getDescriptors();
						if(lstDescriptor!=null){
							if(lstDescriptor.size()>0){								
								for(BluetoothGattDescriptor it:lstDescriptor){
									it.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									for(int t=0; !gatt.writeDescriptor(it) && t<10; t++){
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									Log.e(TAG, "NOTIFY ok:" + gattCharacteristic.getUuid().toString());
								}
							}
						}
					}
					// The write point uses write-without-response, and the app hears
					// BLE_MSG_FIND_CTRLPOINT 50 ms later, after setWritePoint has stored it.
					if ((gattCharacteristic.getUuid().toString().substring(0, 8)
							.equals("0000fff1")) ||(gattCharacteristic.getUuid().toString().substring(0, 8)
									.equals("00009075"))) {
						Log.e(TAG, "WRITE_TYPE_NO_RESPONSE:" + gattCharacteristic.getUuid().toString());
						gattCharacteristic
									.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							setWritePoint(gatt.getDevice(), gattCharacteristic,
									false);
							if (mMsgHandler != null) {

								mMsgHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (mMsgHandler != null)
											mMsgHandler
													.sendEmptyMessage(BLE.BLE_MSG_FIND_CTRLPOINT);
									}
								}, 50);
							}

						}
					
				}
			}
		}
	}

	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// Queues the GATT object under the lock and posts to myHandle, so service setup runs
			// on that handler's thread, not on the Bluetooth callback thread.
			if (gatt != null) {

				synchronized (BLE.this) {
					arrayListGatt.add(gatt);
				}

				myHandle.sendEmptyMessage(ON_MSG_DISCOVER_SERVICE);
			}
		}
	};
	/**
	 * Count of consecutive failed writes reported back, capped at 5 and reset on success or by
	 * sendData.
	 */
	private int resendCnt=0;
	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (mMsgHandler != null) {
				// Status 0 is BluetoothGatt.GATT_SUCCESS; the count changes only while an app
				// handler is set.
				if (status != 0) {
					if(resendCnt<5){
						resendCnt++;
					}
				}
				else if (status == 0) {
					resendCnt=0;
				}
				 
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i("BLETAG", "mOnDataAvailable r");
			final byte[] val = characteristic.getValue();
			if (mMsgHandler != null) {
				// Read results are handed to BLECFG.bleRecvPacket together with the app handler.
				BLECFG.bleRecvPacket(val, val.length, mMsgHandler);
			}
		}

		@Override
		public void onCharacteristicRecved(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			final byte[] val = characteristic.getValue();
			// Notification data is passed to BLECFG.bleRecv only when it is non-empty, and this
			// happens even while the app handler is null.
			if (val.length > 0) {
				BLECFG.bleRecv(val, val.length, mMsgHandler);
			}
			if (mMsgHandler != null) { 
			}
		}
	};

	/**
	 * Returns -1 with no selected device or no write point, and -1 when every write attempt is
	 * refused. Otherwise it returns 0, including when an exception is caught and logged. The
	 * caller is blocked for up to about a second of retries plus 40 ms.
	 */
	public int sendData(byte[] data) {
		try {
			resendCnt=0;
			if (connectBluetoothDevice==null) {
				Log.e(TAG , "connectBluetoothDevice == null");
				return -1;
			}
			if (connectBluetoothDevice.characteristic == null) {
				Log.e(TAG , "connectBluetoothDevice.characteristic == null");
				return -1;
			}
			connectBluetoothDevice.characteristic.setValue(data);
			boolean isOk=false;
			int tries=0;
			// Up to 10 write attempts, 100 ms apart. After the 10th failure the tries > 8 check
			// returns -1.
			while(isOk==false && tries<10){
				isOk=mBLE.writeCharacteristic(connectBluetoothDevice.characteristic);
				if(!isOk){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
					if(tries>8)return -1;
				}
				tries++;
			}
			try {
				// Each accepted write holds the caller 40 ms more, so back-to-back sendData calls
				// are spaced at least that far apart.
				Thread.sleep(40);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.e("BLETAG", e.toString());
		}
		return 0;
	}
	
	/**
	 * messageProcess switches on codes 0 to 6, 25 to 28 and BLE_MSG_CLEAR_SCAN; the other
	 * BLE_MSG_* codes this class sends go to the app handler.
	 */
	public static final int MSG_SCAN_ENABLE = 0;
	public static final int MSG_SCAN_DISABLE = 1;
	public static final int MSG_CONNECT = 2;
	public static final int MSG_DISCONNECT = 3;
	public static final int MSG_SCAN_RESULT = 4;
	public static final int MSG_SCAN_RESULT_NEW = 5;
	public static final int MSG_RESCAN = 6;
	public static final int BLE_MSG_NEED_SETPWD = 0x88;
	public static final int ON_MSG_CONNECT = 25;
	public static final int ON_MSG_DISCONNECT = 26;
	public static final int ON_MSG_DISCOVER_SERVICE = 27;
	public static final int ON_MSG_REMOVE = 28;
	public static final int BLE_MSG_CLEAR_SCAN = 94;
	public static final int BLE_MSG_DEVICE_DELETE = 95;
	public static final int BLE_MSG_FIND_DEVICE = 96;
	public static final int BLE_MSG_FIND_CTRLPOINT = 97;
	public static final int BLE_MSG_FIND_SERVICE=104;
	public static final int BLE_MSG_CONNECTED = 102;
	public static final int BLE_MSG_DEVICE_UPDATE = 101;
	public static final int BLE_MSG_DISCONNECT = 103;
	

	public static final int BLE_MSG_SETPWDOK = 106;
	public static final int BLE_MSG_GETPWDOK = 107;
	public static final int BLE_MSG_SMARTDOOR_DATA = 108;
	public static final int BLE_MSG_PWDERR = 109;
	public static final int BLE_MSG_RELOAD = 112;
	/**
	 * GATT objects from service discovery, appended on the callback thread and drained by
	 * ON_MSG_DISCOVER_SERVICE on myHandle's thread.
	 */
	private ArrayList<BluetoothGatt> arrayListGatt;
	/**
	 * Every device addDevice accepted, in order of acceptance; MSG_SCAN_RESULT_NEW uses its
	 * indexes.
	 */
	private ArrayList<BluetoothDevice> arrayListDevice;
	/**
	 * Static, so setting it stops the aging thread of any instance; the constructor resets it to
	 * false.
	 */
	public static boolean isExit = false;
	public Handler myHandle;
	private Handler mHandler;
	/**
	 * A single thread, so scan start and stop calls run one at a time in submission order, off
	 * myHandle's thread.
	 */
	private final ExecutorService scanWorker = Executors.newSingleThreadExecutor();

	@Override
	public void run() {
			

	}
    private boolean process=false;
    private boolean callback_run=false;

}

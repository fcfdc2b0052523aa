/*
 * Manages named UDP sockets that a web page drives through the JavaScript bridge. updCall reads
 * "name" and "call" and uses reflection to run the public method named by "call" that takes a
 * JSONObject. create is static and may run when no socket exists yet; the other calls run on the
 * instance registered under that name. create opens and connects a socket, records it in the
 * static map and starts a receive thread. That thread polls every 100 ms while mRun is set and
 * turns each datagram into JSON passed to the page's UDPSocket.onMessage. destroy only clears mRun
 * and the map entry, and the receive thread then closes the socket.
 */
package www.vscomm.net.webview;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPSocket {
	/**
	 * Maps each socket name to its live instance. An entry is added only after create succeeds.
	 */
	private static HashMap<String, UDPSocket> map = new HashMap<String, UDPSocket>();
	private static final String TAG = "UDPSocket";
	private String socketName = null;
	private DatagramSocket sock = null;
	private DatagramPacket recvPack = null;
	/**
	 * Volatile because destroy clears it on a calling thread while the receive thread reads it.
	 */
	private volatile boolean mRun = true;
	private int mPort;
	private InetAddress mSrvAddr;
	private boolean wifiConfig = false;
	public UDPSocket(String name){
		socketName = name;
		sock = null;
	}

	public static String create(JSONObject jo) {
		String name;
		String ip;
		int port;
		try {
			name = jo.getString("name");
			ip = jo.getString("ip");
			port = jo.getInt("port");
		} catch (JSONException e) {
			return "{\"errno\":-2,\"msg\":\"param error\"}";
		}

		UDPSocket udp = map.get(name);
		if (udp != null) {
			Log.e(TAG, "exist");
			return "{\"errno\":5,\"msg\":\"exist\"}";
		}
		udp = new UDPSocket(name);

		// Only the exact name "wifiConfig" gets a socket bound to a port in a fixed range. Every
		// other name gets any free port.
		if(name.equals("wifiConfig")){
			udp.wifiConfig = true;
		}else{
			udp.wifiConfig = false;
		}
		if(udp.wifiConfig){
			// bind to the first free local port above 40000
			int p = 40000;
			// p is raised before each try, so ports 40001 to 50000 are tried in turn and the first
			// that binds is kept. If none binds, sock stays null and create reports errno -3.
			while (p < 50000) {
				p++;
				try {
					udp.sock = new DatagramSocket(p);
					Log.i("UDPSocket", "DatagramSocket:" + p);
					break;
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}else{
			try {
				udp.sock = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if (udp.sock == null) return "{\"errno\":-3,\"msg\":\"DatagramSocket error\"}";
		try {
			udp.mPort = port;
			udp.mSrvAddr = InetAddress.getByName(ip);
			udp.recvPack = new DatagramPacket(new byte[2048], 2048);
			// Connecting fixes the peer, so sendJson needs no address and receive only takes
			// datagrams from this ip and port.
			udp.sock.connect(udp.mSrvAddr, udp.mPort);
		} catch (UnknownHostException e) {
			udp.sock.close();
			Log.e(TAG, "" + e.toString());
			return "{\"errno\":-3,\"msg\":\"DatagramSocket error\"}";
		}
		// The entry is added only after every step above has succeeded, so failed creates leave
		// nothing behind.
		map.put(name, udp);
		udp.thread();
		return "{\"errno\":0}";
	}

	public void thread() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The short timeout lets the loop check mRun about every 100 ms. The
					// SocketTimeoutException this causes is ignored below.
					sock.setSoTimeout(100);
				} catch (SocketException e2) {
					e2.printStackTrace();
					mRun = false;
				}

				while (mRun) {
					try {
						// recvPack is reused with a 2048-byte buffer, so a longer datagram is cut
						// short. getData returns the whole buffer, so the received length is
						// passed along with it.
						sock.receive(recvPack);
						if (recvPack.getLength() > 0) {
							byte[] nowData = recvPack.getData();
							recvPorcess(nowData, recvPack.getLength());
						}
					} catch (SocketTimeoutException e) {
					} catch (IOException e) {
						Log.e(TAG, "IOException");
						e.printStackTrace();
						// The entry is removed only if it still points to this instance, so a
						// newer socket created under the same name stays registered.
						if (map.get(socketName) == UDPSocket.this) map.remove(socketName);
						mRun = false;
						break;
					}

				}
				// The socket is closed only here, after the loop ends. This happens both after
				// destroy and after a receive error.
				sock.close();
				sock = null;
			};
		}.start();
	}

	/**
	 * Sends the "js" sub-object as JSON text to the connected peer. It returns errno -2 when "js"
	 * is missing or the send fails.
	 */
	public String sendJson(JSONObject jo) {
		try {
			JSONObject js = jo.getJSONObject("js");
			byte[] buff = js.toString().getBytes();
			DatagramPacket p = new DatagramPacket(buff, buff.length);

			try {
				sock.send(p);
			} catch (IOException e) {
				e.printStackTrace();
				return "{\"errno\":-2}";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return "{\"errno\":-2}";
		}
		return "{\"errno\":0}";
	}

	/**
	 * Does not close the socket itself. The receive thread closes it within one timeout once it
	 * sees mRun cleared.
	 */
	public String destroy(JSONObject jo) {
		map.remove(socketName);
		mRun = false;
		return "{\"errno\":0}";
	}

	/**
	 * Reports whether the receive loop is still running.
	 */
	public String checkValued(JSONObject jo) {
		if (mRun) {
			return "{\"errno\":0}";
		}
		return "{\"errno\":-1}";
	}

	public static String updCall(JSONObject jo) {
		String name = "";
		String call = "";
		try {
			name = jo.getString("name");
			call = jo.getString("call");
		} catch (JSONException e) {
			e.printStackTrace();
			return "{\"errno\":-10001}";
		}

		UDPSocket udp = map.get(name);
		// "create" is allowed without an instance because it is static, so invoke ignores the null
		// receiver.
		if (udp == null && !call.equals("create")) {
			return "{\"errno\":-10000,\"msg\":\"no object\"}";
		}
		String re = "{\"errno\":-10001}";
		try {
			// dispatch to the method named by "call"
			Method m = UDPSocket.class.getMethod(call, JSONObject.class);
			re = (String) m.invoke(udp, jo);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Any reflection failure, including an unknown method name, leaves re as errno -10001.
		return re;
	}


	/**
	 * Decodes the bytes with the platform charset. A datagram that is not a JSON object is logged
	 * and dropped; otherwise "name" is added so the page can tell which socket sent it.
	 */
	private void recvPorcess(byte[] recvData, int lens) {
		try {
			JSONObject json = new JSONObject(new String(recvData, 0, lens));
			json.put("name", socketName);
			JavaScriptMethod.jsCallback("UDPSocket.onMessage", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as any local interface address contains "192.168.8.". It returns false
	 * when none does or when the interfaces cannot be listed.
	 */
	public boolean sendEanble() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (Enumeration<InetAddress> enumIpAddr = ni
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress ip = enumIpAddr.nextElement();
					Log.i("interface==>", ip.toString());
					if (ip.toString().indexOf("192.168.8.") >= 0) {
						return true;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}

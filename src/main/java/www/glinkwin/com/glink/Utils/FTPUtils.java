/*
 * Lazily created holder for one shared FTPClient that connects to a fixed host and port with fixed
 * login details. getInstance creates the client on first use. connectServer then connects, logs in
 * and switches to passive mode, and callers do their transfers through the client returned by
 * getftp.
 */
package www.glinkwin.com.glink.Utils;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtils {

	//ftp服务器地址
	public static String HOST_NAME = "192.168.8.1";
	//ftp服务器端口号默认为21
	public static int HOST_PORT = 21;
	//ftp登录账号
	private static final String USER_NAME = "username";
	//ftp登录密码
	private static final String USER_PASSWORD = "password";
	private static FTPUtils ftpUtils = null;
	private static FTPClient ftp = null;
	
	private FTPUtils() {
		super();
	}
	
	public static FTPUtils getInstance() {
			if (ftpUtils == null) {
				synchronized (FTPUtils.class) {
					// Checking for null again inside the lock stops two threads that both pass the
					// first check from each creating a client.
					if (ftpUtils == null) {
						ftp = new FTPClient();
						ftpUtils = new FTPUtils();
					}
				}
		}
		return ftpUtils;
	}
	
	//连接ftp服务器
	public boolean connectServer() {
		if (ftp == null) {
			return false;
		}
		ftp.setControlEncoding("utf-8");// 解决上传文件时文件名乱码
		int reply;
		try {
			// Uses HOST_NAME and HOST_PORT as they are at call time; both are public and can be
			// changed.
			ftp.connect(HOST_NAME, HOST_PORT);
			ftp.login(USER_NAME, USER_PASSWORD);
			// Only the reply to the login, the last command sent, is checked. A reply other than
			// 2xx disconnects and returns false, and a connection error also returns false.
			reply = ftp.getReplyCode();
			//判断返回码是否表示成功
			if(!FTPReply.isPositiveCompletion(reply)){
			    //断开
				ftp.disconnect();
				return false;
			}
			ftp.enterLocalPassiveMode(); // 开启被动模式
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public org.apache.commons.net.ftp.FTPClient getftp() {
		return ftp;
	}
}

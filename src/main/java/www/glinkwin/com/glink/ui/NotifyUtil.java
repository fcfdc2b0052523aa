package www.glinkwin.com.glink.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Shows one notification under its id.
 */
public class NotifyUtil {
	private static final String CHANNEL_ID = "push";
	private Context context;
	private int id;
	private NotificationManager nm;

	public NotifyUtil(Context context, int id) {
		this.context = context;
		this.id = id;
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * A one-line notification: title (the app's name) as its ticker, content as its heading and
	 * text below it, with the sound, vibration and light asked for.
	 */
	public void notify_normal_singline(PendingIntent pendingIntent, int smallIcon, String title,
			String content, String text, boolean sound, boolean vibrate, boolean lights) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int defaults = 0;
		if (sound)
			defaults |= Notification.DEFAULT_SOUND;
		if (vibrate)
			defaults |= Notification.DEFAULT_VIBRATE;
		if (lights)
			defaults |= Notification.DEFAULT_LIGHTS;
		builder.setContentIntent(pendingIntent)
				.setSmallIcon(smallIcon)
				.setTicker(title)
				.setContentTitle(content)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(defaults);
		nm.notify(id, builder.build());
	}
}

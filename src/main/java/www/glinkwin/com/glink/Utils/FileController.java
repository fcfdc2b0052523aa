package www.glinkwin.com.glink.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

/**
 * The app's folder for its pictures (device covers), and the screen's width.
 */
public class FileController {
	private static FileController instance;

	/** A folder, ending in a separator, so that a file name can be appended to it. */
	public String filePath;

	private FileController() {
		File dir = new File(Environment.getExternalStorageDirectory(), "AudioCam");
		dir.mkdirs();
		filePath = dir.getAbsolutePath() + File.separator;
	}

	public static synchronized FileController getInstance() {
		if (instance == null)
			instance = new FileController();
		return instance;
	}

	/** The display's width in pixels. */
	public float ScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}

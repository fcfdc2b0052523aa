/*
 * Tells whether location is on, and opens this app's page in the system settings so the user can
 * grant permissions by hand.
 */
package www.vscomm.net.common;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Location switch and the way to this app's permission settings.
 */
public class PermissionUtils {
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either provider being on is enough, and a null manager counts as off.
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public static void toPermissionSetting(Context context) throws NoSuchFieldException, IllegalAccessException {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package Uri points the settings screen at this app and no other.
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		// NEW_TASK lets a context that is not an Activity start the screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

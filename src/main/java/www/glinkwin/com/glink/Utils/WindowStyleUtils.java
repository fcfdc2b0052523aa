/*
 * Applies an optional fade transition and a status bar tint colour to an activity in one call.
 */
package www.glinkwin.com.glink.Utils;

import android.app.Activity;
import android.graphics.Color;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class WindowStyleUtils {

    /**
     * color must be a string Color.parseColor accepts, such as "#RRGGBB"; anything else throws
     * IllegalArgumentException.
     */
    public static void setWindowStyle(Activity activity,boolean isFadeIn,String color) {
        // 添加淡入淡出动画
        if (isFadeIn) {
            // The fade only takes effect when this is called right after startActivity or finish.
            activity.overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
        // 改变系统状态栏颜色
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        // 激活状态栏设置
        tintManager.setStatusBarTintEnabled(true);
        // 设置状态栏颜色
        tintManager.setTintColor(Color.parseColor(color));
    }
}

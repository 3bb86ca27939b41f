/*
 * Window set-up shared by the practice activities: setFullScreen is called in onCreate before
 * setContentView. It drops the title bar, hides the status bar, keeps the screen on while
 * practising, and with lowBrightness dims the window to a tenth of full brightness (otherwise the
 * system brightness applies).
 */
package com.zennolia.realmusic;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class UI_Utility {

    public static void setFullScreen(Activity activity, boolean lowBrightness) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = lowBrightness ? 0.1F : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
    }
}

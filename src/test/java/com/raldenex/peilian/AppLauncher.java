/*
 * The start command's launcher (see README): starts MainActivity under Robolectric, plays the Dart
 * side for one inbound call named by -Dcall with JSON arguments from -Dargs, then prints the reply
 * and the activities it started (a request to WeChat is one; a practice activity of the app is
 * opened), then every call the app sent to Flutter.
 */
package com.raldenex.peilian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Robolectric's MediaPlayer knows no media by itself: the prompts are 0.25 s clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterSide flutter = new FlutterSide(activity);
        String args = System.getProperty("args", "");
        flutter.call(System.getProperty("call", "getChannel"), args.isEmpty() ? null : JSON.parse(args));
        idle(flutter);
        System.out.println("reply: " + (flutter.replies.isEmpty() ? "(none yet)" : JSON.toJSONString(flutter.replies.get(0))));
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " " + started.getExtras());
            // an activity of this app opens as Android would open it (a practice screen)
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                idle(flutter);
            }
        }
        for (MethodCall call : flutter.received) {
            System.out.println("to Flutter: " + call.method + " " + JSON.toJSONString(call.arguments));
        }
    }

    private static void idle(FlutterSide flutter) throws InterruptedException {
        for (int i = 0; i < 250 && (flutter.replies.isEmpty() || i < 50); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

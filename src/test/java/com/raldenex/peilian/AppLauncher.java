/*
 * The start command's launcher (see README): starts MainActivity under Robolectric, plays the Dart
 * side for one inbound call named by -Dcall with JSON arguments from -Dargs, then prints the reply
 * and every call the app sent to Flutter, then the activities it started (a request to WeChat is one).
 */
package com.raldenex.peilian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterSide flutter = new FlutterSide(activity);
        String args = System.getProperty("args", "");
        flutter.call(System.getProperty("call", "getChannel"), args.isEmpty() ? null : JSON.parse(args));
        for (int i = 0; i < 250 && flutter.replies.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("reply: " + (flutter.replies.isEmpty() ? "(none yet)" : JSON.toJSONString(flutter.replies.get(0))));
        for (MethodCall call : flutter.received) {
            System.out.println("to Flutter: " + call.method + " " + JSON.toJSONString(call.arguments));
        }
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
    }
}

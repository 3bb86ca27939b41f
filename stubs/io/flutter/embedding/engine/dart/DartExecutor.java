/*
 * Stand-in for the Flutter engine's DartExecutor, the app's BinaryMessenger. No Dart runs here:
 * whoever plays the Dart side (the start command's launcher, a test) registers with setDartSide to
 * receive every call the app sends, and sends its own calls to the app with sendFromDart, which
 * reaches the handler the app registered on that channel.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private MethodChannel.MethodCallHandler dartSide;

    public void setDartSide(MethodChannel.MethodCallHandler dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        if (dartSide != null) {
            dartSide.onMethodCall(call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}

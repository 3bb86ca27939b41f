/*
 * Plays the Dart side for tests and the launcher: sends inbound calls to MainActivity's channel,
 * keeps each reply, and records every call the app sends to Flutter.
 */
package com.raldenex.peilian;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Doubles as the MethodChannel.Result of its own inbound calls, so each success, error or
 * notImplemented answer appends exactly one entry to replies.
 */
class FlutterSide implements MethodChannel.Result {
    final List<MethodCall> received = new ArrayList<>();
    final List<Object> replies = new ArrayList<>();
    private final DartExecutor executor;

    FlutterSide(MainActivity activity) {
        executor = activity.getFlutterEngine().getDartExecutor();
        // The app's outbound calls are recorded and answered at once with success(null), so the
        // app never waits on a Dart reply.
        executor.setDartSide((call, result) -> {
            received.add(call);
            result.success(null);
        });
    }

    /**
     * Returns a reply only if it arrived while sendFromDart ran (size goes from before to
     * before+1). A later, asynchronous reply returns null here and must be polled for in replies.
     */
    Object call(String method, Object arguments) {
        int before = replies.size();
        executor.sendFromDart("toFlutterChannelName", new MethodCall(method, arguments), this);
        return replies.size() > before ? replies.get(before) : null;
    }

    /**
     * Searches from the end, so the most recent call of that name wins; null when there was none.
     */
    MethodCall last(String method) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).method.equals(method)) {
                return received.get(i);
            }
        }
        return null;
    }

    @Override
    public void success(Object result) {
        replies.add(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        // Details are dropped: code "error" with a null message becomes "error error: null".
        replies.add("error " + code + ": " + message);
    }

    @Override
    public void notImplemented() {
        replies.add("notImplemented");
    }
}

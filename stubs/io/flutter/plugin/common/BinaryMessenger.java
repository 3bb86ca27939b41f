/*
 * Stand-in for the Flutter embedding's BinaryMessenger (the engine is not rebuilt): a plain
 * in-process messenger. send carries a call from the app to the Dart side; setMessageHandler
 * registers the app's handler for calls that the Dart side sends on a channel.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

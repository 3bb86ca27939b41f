/*
 * Stand-in for the Flutter engine (not rebuilt): it only holds the DartExecutor, the in-process
 * messenger between the app and whoever plays the Dart side.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

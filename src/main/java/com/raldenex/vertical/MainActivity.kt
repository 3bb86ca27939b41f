/*
 * Android activity hosting Flutter content; all behavior comes unchanged from FlutterActivity.
 */
package com.raldenex.vertical

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}

// Stand-in for the Flutter engine (io.flutter, not served): no Dart VM and no rendering, only the
// Dart executor whose messenger the activity's channels register on.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * The context is unused here.
 */
class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}

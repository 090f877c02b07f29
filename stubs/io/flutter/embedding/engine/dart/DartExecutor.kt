// Stand-in for the Flutter engine's Dart executor (io.flutter, not served): no Dart code runs here;
// it only carries the messenger the platform channels register on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

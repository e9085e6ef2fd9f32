// Stand-in for Flutter's embedding: Flutter's engine can't run here.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's, this takes no Context and runs no Dart.
 */
class FlutterEngine {
    val dartExecutor = BinaryMessenger()
}

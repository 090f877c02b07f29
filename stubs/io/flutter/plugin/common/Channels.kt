// Stand-in for the Flutter engine's platform channels (io.flutter, not served). No Dart side runs
// here: the messenger only keeps the handler registered for each channel name, and the host (the
// tests, the start example) plays the Flutter UI by calling those handlers directly.
package io.flutter.plugin.common

class BinaryMessenger {
    /** Channel name to its MethodChannel.MethodCallHandler or EventChannel.StreamHandler. */
    val handlers = HashMap<String, Any>()
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, whereas Flutter's MethodCall throws
     * ClassCastException for them; Flutter's also reads JSONObject arguments.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}

// Stand-in for the Flutter embedding's FlutterView: the messenger that the native channels register
// on. listen and invokeMethod are the Dart side's calls (the example and the tests make them).
// No binary codec: values pass as they are.
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterView implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /** Dart's receiveBroadcastStream(arguments).listen(sink) on an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, sink);
    }

    /** Dart's invokeMethod(method, arguments) on a method channel. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(new MethodCall(method, arguments), result);
    }
}

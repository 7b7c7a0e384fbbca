// Stand-in for the Flutter engine's view: it carries method calls between Java and the Dart side by
// channel name, as plain Java objects with no codec. No Dart runs: whoever plays the Dart side
// calls Java with callJava and hears Java's calls through setDartHandler.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {

  private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  public FlutterView(Context context) {
    super(context);
  }

  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    javaHandlers.put(channel, handler);
  }

  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** Dart calls a method on a channel; the Java handler's reply goes to result. */
  public void callJava(String channel, String method, Object arguments, MethodChannel.Result result) {
    // Runs the handler at once on the calling thread, whereas Flutter delivers messages
    // asynchronously.
    deliver(javaHandlers, channel, new MethodCall(method, arguments), result);
  }

  /** Java calls a method on a channel; the reply is dropped. */
  public void callDart(String channel, MethodCall call) {
    deliver(dartHandlers, channel, call, new MethodChannel.Result() {
      @Override
      public void success(Object result) {}

      @Override
      public void notImplemented() {}
    });
  }

  private static void deliver(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
      MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    // No handler means no reply here, whereas Flutter answers such calls as not implemented.
    if (handler != null) {
      handler.onMethodCall(call, result);
    }
  }
}

// Stand-in for the Flutter engine's MethodChannel: a named channel on a FlutterView.
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class MethodChannel {

  private final FlutterView view;
  private final String name;

  public MethodChannel(FlutterView view, String name) {
    this.view = view;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    view.setMethodCallHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    view.callDart(name, new MethodCall(method, arguments));
  }

  /**
   * Flutter's Result also has error(), which this stub lacks.
   */
  public interface Result {
    void success(Object result);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }
}

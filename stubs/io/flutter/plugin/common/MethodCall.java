// Stand-in for the Flutter engine's MethodCall: a method name and its arguments as Java objects.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {

  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key in the arguments, which are a map. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // Null arguments throw here, whereas Flutter's MethodCall gives null.
    return (T) ((Map<?, ?>) arguments).get(key);
  }
}

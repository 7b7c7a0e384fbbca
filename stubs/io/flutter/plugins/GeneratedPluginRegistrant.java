// Stand-in for the registrant that Flutter's tools generate from the app's plugin list. That list is
// not in this repo, so it registers no plugins.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {

  public static void registerWith(FlutterActivity activity) {
  }
}

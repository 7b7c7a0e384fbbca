/*
 * Runs the app's launch activity under Robolectric and plays the Dart side of the thumbnails
 * channel, for the tests and for a manual run. launch must come first, since it builds the
 * activity that registers the app's Java handler and hooks the Dart handler that records answers.
 * giveFrame must fake a video before its getThumbnail; call sends a method and gathers the
 * replies, and runLooper then lets the answers arrive. run strings these together from system
 * properties and saves the JPEGs it gets.
 */
package com.ixmefen.filez;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start: launches the app as the launcher does, with Robolectric as the Android host, and plays
 * the Dart side on the thumbnails channel. Run it as
 * {@code mvn -q test -Dtest=ThumbnailsExample -Dpaths=a.png,b.mp4 -Dcancel=c.png}.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsExample {

  /**
   * Must equal the name the app's Java handler uses, because FlutterView matches channels by exact
   * name and a call to any other name gets no reply.
   */
  static final String CHANNEL = "platform.filebrowser.example/thumbnails";

  /**
   * Starts the activity of the package manager's launch intent; each onThumbnailLoaded that it
   * sends puts its path and bytes into loaded.
   */
  static FlutterView launch(Map<String, byte[]> loaded) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // asSubclass throws ClassCastException if the launcher class is no Activity, and the cast
    // below throws if it is no FlutterActivity. setup() runs onCreate through onResume, so the
    // app's handler is set before launch returns.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    FlutterActivity activity =
        (FlutterActivity) Robolectric.buildActivity(type, intent).setup().get();
    FlutterView view = activity.getFlutterView();
    view.setDartHandler(CHANNEL, (call, result) -> {
      if (call.method.equals("onThumbnailLoaded")) {
        // Other Java-to-Dart methods on this channel are ignored; a null bytes argument is stored
        // as a null value.
        loaded.put(call.argument("path"), call.argument("bytes"));
      }
    });
    return view;
  }

  /**
   * Calls a method with {"path": path} and returns the replies that came, "not implemented" for a
   * method that Java doesn't know.
   */
  static List<Object> call(FlutterView view, String method, String path) {
    // FlutterView delivers at once on this thread, so the list is complete when callJava returns;
    // it stays empty if the Java handler never answers.
    List<Object> replies = new ArrayList<>();
    view.callJava(CHANNEL, method, Map.of("path", path), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        replies.add(result);
      }

      @Override
      public void notImplemented() {
        replies.add("not implemented");
      }
    });
    return replies;
  }

  /**
   * Robolectric has no video decoder: its ShadowMediaMetadataRetriever stands in for the device's,
   * and is given here a size, a duration and one plain drawn frame, at the middle, for path.
   */
  static void giveFrame(String path, int width, int height) {
    // The metadata and frame are keyed by this absolute path string, so the retriever finds them
    // only for that same source.
    String source = new File(path).getAbsolutePath();
    long durationMs = 4000;
    ShadowMediaMetadataRetriever.addMetadata(
        source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
    ShadowMediaMetadataRetriever.addMetadata(
        source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
    ShadowMediaMetadataRetriever.addMetadata(
        source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    new Canvas(frame).drawColor(Color.BLUE);
    // Frame time is in microseconds: 4000 ms * 1000 / 2 = 2,000,000, the middle of the four-second
    // clip.
    ShadowMediaMetadataRetriever.addFrame(source, durationMs * 1000 / 2, frame);
  }

  /** Runs the main looper until done holds, for ten seconds at most. */
  static void runLooper(BooleanSupplier done) throws InterruptedException {
    // Gives up silently after ten seconds and leaves the caller's checks to fail. Each pass runs
    // the main looper's queued tasks, and the sleep leaves other threads time to post more.
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void run() throws Exception {
    List<String> paths = Arrays.asList(System.getProperty("paths", "").split(","));
    List<String> cancel = Arrays.asList(System.getProperty("cancel", "").split(","));
    Map<String, byte[]> loaded = new LinkedHashMap<>();
    FlutterView view = launch(loaded);
    for (String path : paths) {
      // Every path gets a 320 x 240 frame, so any path the app reads as a video has one.
      giveFrame(path, 320, 240);
      System.out.println("getThumbnail " + path + ": "
          + (call(view, "getThumbnail", path).isEmpty() ? "no reply" : "replied"));
    }
    for (String path : cancel) {
      // When -Dcancel is unset, "".split(",") gives one empty string, which this skips.
      if (!path.isEmpty()) {
        System.out.println("cancelThumbnailLoad " + path + ": "
            + (call(view, "cancelThumbnailLoad", path).isEmpty() ? "no reply" : "replied"));
      }
    }
    // Cancelled paths may never answer, so only the rest are awaited: with -Dpaths=a.png,b.mp4
    // -Dcancel=c.png, both a.png and b.mp4 must arrive or ten seconds pass.
    runLooper(() -> paths.stream().allMatch(p -> cancel.contains(p) || loaded.containsKey(p)));
    File out = new File("target/thumbnails");
    out.mkdirs();
    // loaded is a LinkedHashMap, so answers print in the order they arrived.
    for (Map.Entry<String, byte[]> entry : loaded.entrySet()) {
      byte[] bytes = entry.getValue();
      if (bytes == null) {
        System.out.println("onThumbnailLoaded " + entry.getKey() + ": no thumbnail");
        continue;
      }
      Bitmap thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      System.out.println("onThumbnailLoaded " + entry.getKey() + ": " + bytes.length + " bytes, "
          + thumb.getWidth() + " x " + thumb.getHeight());
      // The output is named by the base name plus .jpg, so b.mp4 becomes
      // target/thumbnails/b.mp4.jpg, and two paths with the same base name write the same file.
      try (FileOutputStream file =
          new FileOutputStream(new File(out, new File(entry.getKey()).getName() + ".jpg"))) {
        file.write(bytes);
      }
    }
  }
}

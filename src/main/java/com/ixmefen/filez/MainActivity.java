/*
 * Serves thumbnail requests from the Flutter side over a method channel. A "getThumbnail" call
 * starts a background task that builds a JPEG thumbnail for a video or image path, answers the
 * call at once with null, and later pushes the bytes back through "onThumbnailLoaded" with the
 * path. Running tasks are kept in a map by path so "cancelThumbnailLoad" can cancel one, and each
 * finished task removes itself.
 */
package com.ixmefen.filez;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {

  private static final String CHANNEL = "platform.filebrowser.example/thumbnails";

  private static class ThumbnailLoader extends AsyncTask<String, Void, byte[]> {
    String path;

    /**
     * Type is chosen only by a case-sensitive suffix check, so "clip.MP4" matches neither list.
     */
    private static boolean isVideo(String path) {
      return path.endsWith(".mp4") ||
              path.endsWith(".mov") ||
              path.endsWith(".3gp") ||
              path.endsWith(".avi") ||
              path.endsWith(".mkv");
    }

    private static boolean isImage(String path) {
      return path.endsWith(".png") ||
              path.endsWith(".jpg") ||
              path.endsWith(".jpeg") ||
              path.endsWith(".webp") ||
              path.endsWith(".gif");
    }

    @Override
    protected byte[] doInBackground(String... paths) {
      this.path = paths[0];
      return getThumbnail(this.path);
    }

    /**
     * Returns null when the extension is unsupported, when decoding gives no bitmap, or when
     * anything throws. Images are scaled and cropped to 256x256, and both kinds are encoded as
     * JPEG at quality 75.
     */
    private byte[] getThumbnail(String path) {
      Bitmap thumb = null;
      ByteArrayOutputStream stream = null;

      try {
        if (isVideo(path)) {
          thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } else if (isImage(path)) {
          Bitmap image = BitmapFactory.decodeFile(path);
          thumb = ThumbnailUtils.extractThumbnail(image, 256, 256);
        }
      } catch (Throwable _e) { return null; }

      stream = new ByteArrayOutputStream();

      if (thumb != null) {
        thumb.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        return stream.toByteArray();
      }

      return null;
    }
  }

  private Map<String, AsyncTask> tasks;
  private MethodChannel channel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);
    tasks = new HashMap();
    channel = new MethodChannel(getFlutterView(), CHANNEL);

    channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
      @Override
      public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getThumbnail")) {
          final String path = call.argument("path");

          AsyncTask task = new ThumbnailLoader() {
            @Override
            protected void onPostExecute(byte[] thumbnail) {
              // The key is not at hand here, so the entry is removed by value; this runs on the UI
              // thread, like the handler that fills the map.
              tasks.values().remove(this);
              Map thumb = new HashMap();
              thumb.put("path", path);
              thumb.put("bytes", thumbnail);

              channel.invokeMethod("onThumbnailLoaded", thumb);
            }
          }.execute(path);

          // A second request for the same path replaces the entry, so only the newest task for a
          // path can be cancelled.
          tasks.put(path, task);

          // The thumbnail comes later through "onThumbnailLoaded", with null bytes if none could
          // be made.
          result.success(null);
        } else if (call.method.equals("cancelThumbnailLoad")) {
          String path = call.argument("path");
          AsyncTask task = tasks.remove(path);

          if (task != null) {
            // A cancelled AsyncTask skips onPostExecute, so no "onThumbnailLoaded" is sent for
            // this path.
            task.cancel(true);
          }
          result.success(null);
        } else {
          result.notImplemented();
        }
      }
    });
  }
}

/*
 * Checks the app's thumbnail channel under Robolectric by playing the Dart side through
 * ThumbnailsExample. Before each test the launch activity starts anew with a handler that fills
 * loaded. Each test then calls getThumbnail or cancelThumbnailLoad, expects one null success at
 * once, and runs the main looper until the onThumbnailLoaded answers arrive. Images are real PNG
 * files in a temporary folder, while videos exist only as frames given to the shadow retriever.
 */
package com.ixmefen.filez;

import static com.ixmefen.filez.ThumbnailsExample.call;
import static com.ixmefen.filez.ThumbnailsExample.giveFrame;
import static com.ixmefen.filez.ThumbnailsExample.runLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.flutter.view.FlutterView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * One null success, in the form call collects it; the cast makes asList hold a single null
   * instead of taking null as the varargs array.
   */
  private static final List<Object> SUCCESS_NULL = Arrays.asList((Object) null);

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * A key with a null value means an answer without a thumbnail, while a missing key means no
   * answer at all.
   */
  private final Map<String, byte[]> loaded = new HashMap<>();
  private FlutterView view;

  @Before
  public void launch() throws Exception {
    view = ThumbnailsExample.launch(loaded);
  }

  /**
   * Writes a blank 640 x 480 PNG; the name sets only the extension, so notes.txt holds PNG data
   * too.
   */
  private String writePng(String name) throws Exception {
    File file = dir.newFile(name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  /** Loads path's thumbnail and decodes it as a JPEG. */
  private Bitmap load(String path) throws Exception {
    assertEquals(SUCCESS_NULL, call(view, "getThumbnail", path));
    // If no answer comes within ten seconds, get gives null and bytes[0] throws a
    // NullPointerException.
    runLooper(() -> loaded.containsKey(path));
    byte[] bytes = loaded.get(path);
    // Bytes are signed, so each is masked before joining: -1 and -40 give 0xFF << 8 | 0xD8 =
    // 0xFFD8.
    assertEquals("JPEG's start of image", 0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  @Test
  public void imageThumbnailIs256Square() throws Exception {
    Bitmap thumb = load(writePng("photo.png"));
    assertEquals(256, thumb.getWidth());
    assertEquals(256, thumb.getHeight());
  }

  @Test
  public void videoThumbnailIsTheFrame() throws Exception {
    // No file is written: the clip exists only through giveFrame, and its 320 x 240 frame is
    // expected back at that size.
    String path = new File(dir.getRoot(), "clip.mp4").getPath();
    giveFrame(path, 320, 240);
    Bitmap thumb = load(path);
    assertEquals(320, thumb.getWidth());
    assertEquals(240, thumb.getHeight());
  }

  @Test
  public void unsupportedOrUnreadableFilesGiveNoBytes() throws Exception {
    // A frame exists for the upper-case .MP4, yet it is expected to give null bytes like the
    // others.
    String upperCase = new File(dir.getRoot(), "clip.MP4").getPath();
    giveFrame(upperCase, 320, 240);
    List<String> paths = Arrays.asList(
        writePng("notes.txt"), upperCase, new File(dir.getRoot(), "empty.mp4").getPath());
    for (String path : paths) {
      assertEquals(SUCCESS_NULL, call(view, "getThumbnail", path));
    }
    runLooper(() -> loaded.keySet().containsAll(paths));
    for (String path : paths) {
      assertTrue(path, loaded.containsKey(path));
      assertNull(path, loaded.get(path));
    }
  }

  @Test
  public void cancelledLoadSendsNothing() throws Exception {
    String cancelled = writePng("cancelled.png");
    String kept = writePng("kept.png");
    call(view, "getThumbnail", cancelled);
    assertEquals(SUCCESS_NULL, call(view, "cancelThumbnailLoad", cancelled));
    // Waiting for kept's answer gives the cancelled load time to run; its path must still never be
    // sent.
    load(kept);
    assertFalse(loaded.containsKey(cancelled));
  }
}

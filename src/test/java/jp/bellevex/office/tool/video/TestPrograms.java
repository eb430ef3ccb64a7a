package jp.bellevex.office.tool.video;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jp.bellevex.office.tool.video.window.MainFrame;

/**
 * Starts the program as Program.main does, on a base made for a test.
 */
public class TestPrograms {
  /**
   * A new base under target/ with the shipped files, binary/ffmpeg.exe linked to the ffmpeg on the
   * PATH, output/, and the given lines as configuration.local.properties.
   */
  public static Path base(String... local) throws Exception {
    Path base = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "bases").toAbsolutePath()), "base");
    Files.copy(Paths.get("configuration.default.properties"), base.resolve("configuration.default.properties"));
    Files.copy(Paths.get("index.m3u8"), base.resolve("index.m3u8"));
    Files.createDirectories(base.resolve("binary"));
    Files.createSymbolicLink(base.resolve("binary/ffmpeg.exe"), ffmpeg());
    Files.createDirectories(base.resolve("output"));
    Files.write(base.resolve("configuration.local.properties"), Arrays.asList(local));
    return base;
  }

  public static Path ffmpeg() {
    for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
      Path path = Paths.get(folder, "ffmpeg");
      if (Files.isExecutable(path)) return path;
    }
    throw new IllegalStateException("ffmpeg is not on the PATH");
  }

  /**
   * Creates the Program and returns the main window it opened.
   */
  public static MainFrame start(Path base) throws Exception {
    Program program = new Program(base);
    MainFrame found = onEventThread(() -> {
      for (Frame frame : Frame.getFrames()) {
        if (frame instanceof MainFrame && ((MainFrame)frame).getProgram() == program) return (MainFrame)frame;
      }
      throw new IllegalStateException("no main window");
    });
    // Lets the window system settle the new window, so that later moves are not undone.
    new Robot().waitForIdle();
    return found;
  }

  public static <T> T onEventThread(Callable<T> callable) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(callable.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  public static void onEventThread(Runnable runnable) throws Exception {
    SwingUtilities.invokeAndWait(runnable);
  }

  public static <T extends Component> List<T> find(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : root.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) found.addAll(find((Container)child, type));
    }
    return found;
  }

  /**
   * Waits for a showing window of the type, such as a modal dialog opened by an action.
   */
  public static <T extends Window> T waitFor(Class<T> type) throws Exception {
    for (int i = 0; i < 200; i++) {
      T window = onEventThread(() -> {
        for (Window each : Window.getWindows()) {
          if (type.isInstance(each) && each.isShowing()) return type.cast(each);
        }
        return null;
      });
      if (window != null) return window;
      Thread.sleep(50);
    }
    throw new IllegalStateException("no " + type.getSimpleName());
  }
}

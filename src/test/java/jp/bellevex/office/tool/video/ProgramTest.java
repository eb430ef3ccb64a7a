/*
 * Starts the program on a fresh base from TestPrograms.base and inspects the MainFrame it opens,
 * reading Swing state only inside onEventThread. One test checks the window's bounds, panel titles
 * and action buttons, and that Program.LOGGER output reaches the log panel. Another saves settings
 * in one Program and reads them back in new ones started on the same base, ending with a check
 * that the shipped defaults file is unchanged. A third sets the log level and pattern through
 * local configuration, and the last drives GraphicalWriter directly, moving its output from a
 * stream to a Sink and back.
 */
package jp.bellevex.office.tool.video;

import static jp.bellevex.office.tool.video.TestPrograms.base;
import static jp.bellevex.office.tool.video.TestPrograms.find;
import static jp.bellevex.office.tool.video.TestPrograms.onEventThread;
import static jp.bellevex.office.tool.video.TestPrograms.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import jp.bellevex.office.tool.video.window.DestinationPanel;
import jp.bellevex.office.tool.video.window.MainFrame;
import jp.bellevex.office.tool.video.window.PasswordDialog;
import jp.bellevex.office.tool.video.window.TitledBorderPanel;

import org.junit.jupiter.api.Test;

public class ProgramTest {
  /**
   * Takes the first JTextArea that find's depth-first walk meets in the log output panel, and
   * reads it on the event thread where Swing owns it.
   */
  static String log(MainFrame frame) throws Exception {
    return onEventThread(() -> find(frame.getLogOutputPanel(), JTextArea.class).get(0).getText());
  }

  @Test
  public void startOpensTheMainWindowAtTheConfiguredBounds() throws Exception {
    MainFrame frame = start(base());
    Program.LOGGER.info("started for the test");
    onEventThread(() -> {
      assertTrue(frame.isShowing());
      // base() is given no local lines, so these bounds come from the shipped
      // configuration.default.properties.
      assertEquals(new Rectangle(100, 100, 800, 600), frame.getBounds());
      // The order is that of find's depth-first walk of the content pane, so reordering the panels
      // in the layout changes this expected list.
      assertEquals(List.of("アップロード先", "アカウント情報", "動画情報", "ログ出力"),
                   find(frame.getContentPane(), TitledBorderPanel.class).stream()
                   .map(panel -> ((TitledBorder)panel.getBorder()).getTitle()).collect(Collectors.toList()));
      // The filter drops every other button, such as the file chooser's, so only these two labels
      // and their relative order are checked.
      assertEquals(List.of("アップロード", "削除"),
                   find(frame.getContentPane(), AbstractButton.class).stream()
                   .map(AbstractButton::getText).filter(text -> text.equals("アップロード") || text.equals("削除"))
                   .collect(Collectors.toList()));
    });
    // Read after the event-thread block above, which runs behind any event-thread write the logger
    // queued before it.
    assertTrue(log(frame).contains("started for the test"));
  }

  @Test
  public void settingsComeBackInANewProgram() throws Exception {
    Path base = base();
    // The shipped file's bytes are kept so the last assertion can show that no save touched it.
    Path defaults = base.resolve("configuration.default.properties");
    byte[] shipped = Files.readAllBytes(defaults);
    // An empty file is enough, since only its path is stored and nothing converts it.
    Path video = Files.createFile(base.resolve("video.mp4"));
    MainFrame first = start(base);
    onEventThread(() -> {
      first.getDestinationPanel().setSite(DestinationPanel.Site.Other);
      first.getDestinationPanel().setSiteOtherLocation("http://127.0.0.1:1/");
      first.getAccountPanel().setMailAddress("user@example.com");
      first.getVideoPanel().setTarget("video1");
      first.getVideoPanel().setFile(video.toString());
      // These bounds differ from the shipped 100,100,800,600, so finding them in the second window
      // proves they were saved and restored.
      first.setBounds(10, 20, 700, 500);
      // As MainFrame.act saves them.
      first.getDestinationPanel().updateConfiguration();
      first.getAccountPanel().updateConfiguration();
      first.getVideoPanel().updateConfiguration();
      first.getProgram().save();
      // A real close exits the JVM, so the closing event goes to the listeners alone.
      WindowEvent closing = new WindowEvent(first, WindowEvent.WINDOW_CLOSING);
      for (WindowListener listener : first.getWindowListeners()) listener.windowClosing(closing);
    });
    // As the shutdown hook saves them.
    first.getProgram().save();
    // APPEND keeps what the saves just wrote. persistAll is turned on only after the first save,
    // so the nulls asserted below show the video fields were left out when saving, not when
    // loading.
    Files.write(base.resolve("configuration.local.properties"), List.of("mainFrame.debug.persistAll = true", "mainFrame.account.password = secret"),
                StandardOpenOption.APPEND);
    MainFrame second = start(base);
    onEventThread(() -> {
      assertEquals(new Rectangle(10, 20, 700, 500), second.getBounds());
      assertEquals(DestinationPanel.Site.Other, second.getDestinationPanel().getSite());
      assertEquals("http://127.0.0.1:1/", second.getDestinationPanel().getSiteOtherLocation());
      assertEquals("user@example.com", second.getAccountPanel().getMailAddress());
      // Kept only with persistAll, which was off when they were saved.
      assertNull(second.getVideoPanel().getTarget());
      assertNull(second.getVideoPanel().getFile());
      second.getVideoPanel().setTarget("video2");
      second.getVideoPanel().setFile(video.toString());
      second.getVideoPanel().updateConfiguration();
      // This save runs with persistAll read from the local file, so target and file are kept, and
      // the password line survives it, as the third program shows.
      second.getProgram().save();
    });
    MainFrame third = start(base);
    onEventThread(() -> {
      assertEquals("video2", third.getVideoPanel().getTarget());
      assertEquals(video.toString(), third.getVideoPanel().getFile());
      // A dialog that is only constructed, never shown, already answers with the configured
      // mainFrame.account.password.
      assertEquals("secret", new PasswordDialog(third, "site", "user@example.com").getPassword());
    });
    // Every save above wrote elsewhere, so the copied defaults must match byte for byte.
    assertArrayEquals(shipped, Files.readAllBytes(defaults));
  }

  @Test
  public void logOutputKeepsTheConfiguredLevelAndPattern() throws Exception {
    // The two lines land in configuration.local.properties and override the shipped logging
    // settings.
    MainFrame frame = start(base("logging.level = warn", "logging.pattern = <%level> %msg%n"));
    Program.LOGGER.warn("shown");
    // INFO is below the configured WARN level, so this message never reaches the panel.
    Program.LOGGER.info("hidden");
    String log = log(frame);
    // The pattern prints the level in upper case between the angle brackets: "<WARN> shown".
    assertTrue(log.contains("<WARN> shown"));
    assertFalse(log.contains("hidden"));
  }

  @Test
  public void graphicalWriterHandsOnToTheSinkUntilItIsDisposed() throws Exception {
    // Until a sink is set, the writer's text goes to this stream.
    ByteArrayOutputStream other = new ByteArrayOutputStream();
    GraphicalWriter writer = new GraphicalWriter(other);
    StringBuilder sunk = new StringBuilder();
    boolean[] disposed = {false};
    writer.write("before ");
    writer.flush();
    assertEquals("before ", other.toString());
    // Setting the sink replays what was already written into it before setSink returns, as the
    // next assertion checks without any wait.
    onEventThread(() -> writer.setSink(new GraphicalWriter.Sink() {
      @Override public boolean disposed() {
        return disposed[0];
      }
      @Override public void write(String s) {
        sunk.append(s);
      }
    }));
    assertEquals("before ", sunk.toString());
    writer.write("after ");
    writer.flush();
    // The sink writes on the event thread.
    onEventThread(() -> {});
    assertEquals("before after ", sunk.toString());
    // While the sink is live, the stream gets nothing more.
    assertEquals("before ", other.toString());
    // No setSink call is needed to switch back: once disposed() answers true, the next flush sends
    // its text to the stream at once and the sink gets none.
    disposed[0] = true;
    writer.write("closed");
    writer.flush();
    assertEquals("before after ", sunk.toString());
    assertEquals("before closed", other.toString());
  }
}

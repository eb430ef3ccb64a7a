/*
 * Runs the VideoServer from stubs/video-server as a separate java process on a free local port,
 * with a videos folder whose sub-folders are the registered video IDs and whose
 * accounts.properties holds the one account. A single program is then started on the same base and
 * its MainFrame is shared by every test. Each test fills the panels on the event thread and builds
 * a Session from a MainFrame.Action, then either invokes it and waits for its callback, or calls
 * BeginUpload, CompleteUpload and FileUpload directly. Outcomes are checked as success and message
 * pairs and as files the server leaves in the videos folder. Since the frame and server are
 * shared, each test uses its own video ID.
 */
package jp.bellevex.office.tool.video.process;

import static jp.bellevex.office.tool.video.TestPrograms.base;
import static jp.bellevex.office.tool.video.TestPrograms.onEventThread;
import static jp.bellevex.office.tool.video.TestPrograms.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jp.bellevex.office.tool.video.TestPrograms;
import jp.bellevex.office.tool.video.process.method.BeginUpload;
import jp.bellevex.office.tool.video.process.method.CompleteUpload;
import jp.bellevex.office.tool.video.process.method.FileUpload;
import jp.bellevex.office.tool.video.window.DestinationPanel;
import jp.bellevex.office.tool.video.window.MainFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Uploads and deletes through MainFrame's actions against the video server stand-in.
 */
public class UploadSessionTest {
  /**
   * Holds only the success flag and message of the session's callback; details are dropped, so
   * record equality compares just these two.
   */
  record Result(boolean success, String message) {}

  /**
   * Set once in startServerAndProgram and shared by every test.
   */
  static Path base;
  static Path videos;
  static Process server;
  static String location;
  static MainFrame frame;

  @BeforeAll
  public static void startServerAndProgram() throws Exception {
    base = base();
    videos = Files.createDirectories(base.resolve("videos"));
    Files.write(videos.resolve("accounts.properties"), List.of("user@example.com=secret"));
    int port;
    // Binding port 0 makes the system pick a free port, which is read and then released for the
    // server process to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path log = base.resolve("server.log");
    // Launches the server's source file with the java launcher of the running JDK; both output
    // streams go to server.log.
    server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                "stubs/video-server/VideoServer.java", String.valueOf(port), videos.toString())
      .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // Polls the log every 100 ms, up to 600 times (60 s), for the line the server prints once it
    // is listening; if it never appears, the tests go on and their requests fail.
    for (int i = 0; i < 600 && !Files.readString(log).contains("listening"); i++) Thread.sleep(100);
    location = "http://127.0.0.1:" + port + "/";
    frame = start(base);
  }

  @AfterAll
  public static void stopServer() {
    // Only the server process is stopped; the base with its videos stays under target/bases.
    server.destroy();
  }

  /**
   * Every field is set on each call because the frame is shared and an earlier test may have left
   * other values; a null file clears the field, which Delete does not need.
   */
  static Session session(MainFrame.Action action, String target, Path file, String password) throws Exception {
    return onEventThread(() -> {
      frame.getDestinationPanel().setSite(DestinationPanel.Site.Other);
      frame.getDestinationPanel().setSiteOtherLocation(location);
      frame.getAccountPanel().setMailAddress("user@example.com");
      frame.getVideoPanel().setTarget(target);
      frame.getVideoPanel().setFile(file == null ? null : file.toString());
      return action.newSession(frame, password);
    });
  }

  /**
   * The future completes on the callback's first call; the three-minute bound leaves room for the
   * ffmpeg conversion, and get throws a TimeoutException that fails the test if no callback comes.
   */
  static Result run(MainFrame.Action action, String target, Path file, String password) throws Exception {
    CompletableFuture<Result> result = new CompletableFuture<>();
    session(action, target, file, password).invoke((success, message, details) -> result.complete(new Result(success, message)));
    return result.get(3, TimeUnit.MINUTES);
  }

  /**
   * Creating the folder is what registers the ID with the server, which treats each sub-folder as
   * a video.
   */
  static Path video(String target) throws Exception {
    return Files.createDirectories(videos.resolve(target));
  }

  @Test
  public void uploadConvertsSendsEveryPieceAndCompletes() throws Exception {
    Path sample = base.resolve("sample.mp4");
    // Over 25 s at 10 frames a second, so that the converter cuts two segments.
    assertEquals(0, new ProcessBuilder(TestPrograms.ffmpeg().toString(), "-loglevel", "error", "-f", "lavfi",
                                       "-i", "testsrc=duration=26:size=320x240:rate=10", "-pix_fmt", "yuv420p",
                                       sample.toString()).inheritIO().start().waitFor());
    Path stored = video("video1");
    assertEquals(new Result(true, "動画ID: video1 のアップロードが完了しました。"),
                 run(MainFrame.Action.Upload, "video1", sample, "secret"));
    assertTrue(Files.readString(stored.resolve("index.m3u8")).contains("800k/index.m3u8"));
    for (String bitrate : List.of("400k", "800k")) {
      // Each bitrate's playlist must list the second segment on its own line, so both cut segments
      // were sent for both bitrates.
      assertTrue(Files.readString(stored.resolve(bitrate + "/index.m3u8")).contains("\n00000001.ts\n"));
      assertTrue(Files.size(stored.resolve(bitrate + "/00000000.ts")) > 0);
      assertTrue(Files.size(stored.resolve(bitrate + "/00000001.ts")) > 0);
    }
    // The completion sent 00000001.ts as the last segment, and the server wrote it to
    // .lastSegment.
    assertEquals("00000001.ts", Files.readString(stored.resolve(".lastSegment")));
    // The per-bitrate conversion output under base/output is gone after a successful upload.
    try (Stream<Path> left = Files.walk(base.resolve("output"))) {
      assertFalse(left.anyMatch(path -> path.endsWith("400k") || path.endsWith("800k")));
    }
  }

  @Test
  public void deleteRemovesTheVideo() throws Exception {
    // One file inside shows that delete removes the folder's contents too, not only an empty
    // folder.
    Files.writeString(video("video2").resolve("index.m3u8"), "#EXTM3U\n");
    assertEquals(new Result(true, "動画ID: video2 の削除が完了しました。"),
                 run(MainFrame.Action.Delete, "video2", null, "secret"));
    assertFalse(Files.exists(videos.resolve("video2")));
  }

  @Test
  public void serverRefusalsBecomeTheirMessages() throws Exception {
    // Not a video, yet no conversion failure is reported below, so each refusal comes before any
    // conversion.
    Path file = Files.writeString(base.resolve("refused.mp4"), "not sent");
    // video3 is registered, so the first refusal can only come from the wrong password, which the
    // server answers with 403.
    video("video3");
    assertEquals(new Result(false, "メールアドレスまたはパスワードが間違っています。"),
                 run(MainFrame.Action.Upload, "video3", file, "wrong"));
    // An unregistered ID gets 404 at beginUpload, and for Delete as well.
    assertEquals(new Result(false, "指定された動画IDは存在しないかアップロード可能なステータスではありません。"),
                 run(MainFrame.Action.Upload, "unknown", file, "secret"));
    assertEquals(new Result(false, "指定された動画IDは存在しないか削除可能なステータスではありません。"),
                 run(MainFrame.Action.Delete, "unknown", null, "secret"));
  }

  @Test
  public void completedUploadTakesNoMoreFilesNorCompletion() throws Exception {
    video("video4");
    Path piece = Files.writeString(base.resolve("piece.ts"), "piece");
    Session session = session(MainFrame.Action.Upload, "video4", piece, "secret");
    // The token comes from the X-Token header the server sets when an upload begins.
    String token = new BeginUpload(session).execute();
    // Completes at once without sending any file; the server writes .lastSegment and stops
    // accepting files for the ID, while still knowing the token.
    new CompleteUpload(session).execute(token, "00000000.ts");
    assertEquals("指定された動画IDはアップデート完了可能なステータスではありません。",
                 assertThrows(Session.Error.class, () -> new CompleteUpload(session).execute(token, "00000000.ts")).getMessage());
    assertEquals("サーバーは予期しない応答コード(409)を返しました。",
                 assertThrows(Session.Error.class, () -> new FileUpload(session).execute(token, piece, "400k/00000001.ts")).getMessage());
    // A new upload for the same ID is refused because .lastSegment exists; the server answers 404,
    // giving the same message as an unknown ID.
    assertEquals(new Result(false, "指定された動画IDは存在しないかアップロード可能なステータスではありません。"),
                 run(MainFrame.Action.Upload, "video4", piece, "secret"));
  }

  @Test
  public void failedConversionIsAnError() throws Exception {
    video("video5");
    Path file = Files.writeString(base.resolve("broken.mp4"), "not a video");
    // The server accepted video5, so the failure comes from ffmpeg rejecting the file's content.
    assertEquals(new Result(false, "動画の変換に失敗しました。"), run(MainFrame.Action.Upload, "video5", file, "secret"));
  }
}

/*
 * Uploads an HLS video. BeginUpload opens an UploadContext. A StreamManager then runs for each
 * bitrate playlist listed in index.m3u8 under the program's base directory. After that, the index
 * itself is uploaded, and CompleteUpload is called with the token and the last segment. Every
 * failure leaves main as Session.Error, so invoke reports it as a message.
 */
package jp.bellevex.office.tool.video.process;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.bellevex.office.tool.video.Program;
import jp.bellevex.office.tool.video.process.method.BeginUpload;
import jp.bellevex.office.tool.video.process.method.CompleteUpload;
import jp.bellevex.office.tool.video.process.method.FileUpload;
import jp.bellevex.office.tool.video.process.upload.StreamManager;
import jp.bellevex.office.tool.video.process.upload.UploadContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadSession extends Session {
  public static Logger LOGGER = LogManager.getLogger(UploadSession.class);

  /**
   * Matches index lines such as "720k/index.m3u8" and captures "720k". Tags and other lines are
   * skipped.
   */
  public static Pattern PATTERN_BITRATE = Pattern.compile(
    "^(\\d+k)" + Pattern.quote("/index.m3u8") + "$");

  private final Path source;

  public UploadSession(
    Program program, String location, String mailAddress, String password,
    Path source, String target) {
    super(program, location, mailAddress, password, target);
    this.source = source;
  }

  public Path getSource() {
    return source;
  }

  @Override
  public String main() throws Error {
    // The context is closed by try-with-resources on both success and failure.
    try (UploadContext context = new UploadContext(this, new BeginUpload(this).execute())) {
      try {
        Path index = getProgram().getPath("index.m3u8");
        for (String line : Files.readAllLines(index)) {
          Matcher matcher = PATTERN_BITRATE.matcher(line);
          if (!matcher.matches()) continue;
          try (StreamManager manager = new StreamManager(context, matcher.group(1))) {
            manager.main();
          }
        }
        new FileUpload(this).execute(context.getToken(), index, "index.m3u8");
        new CompleteUpload(this).execute(context.getToken(), context.getLastSegment().get());
      } catch (Error cause) {
        throw cause;
      } catch (UploadContext.Aborted cause) {
        throw cause;
      } catch (Throwable cause) {
        context.abort(cause);
        context.abortedAndThrow();
      }
    } catch (Error cause) {
      throw cause;
    } catch (UploadContext.Aborted cause) {
      // An abort caused by a Session.Error surfaces that Error. Any other abort gets the generic
      // message with the abort's message as details.
      if (cause.getCause() instanceof Error) {
        throw (Error)cause.getCause();
      } else {
        throw new Error(
          "予期しないエラーが発生しました。", cause.getMessage());
      }
    } catch (Throwable cause) {
      LOGGER.error("unexpected error", cause);
      throw new Error(
        "予期しないエラーが発生しました。", cause.getMessage());
    }
    return String.format("動画ID: %s のアップロードが完了しました。", getTarget());
  }
}

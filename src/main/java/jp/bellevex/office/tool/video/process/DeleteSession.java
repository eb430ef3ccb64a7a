/*
 * A session that deletes the video whose ID is the target and returns a message naming that ID.
 */
package jp.bellevex.office.tool.video.process;

import java.io.IOException;

import jp.bellevex.office.tool.video.Program;
import jp.bellevex.office.tool.video.process.method.Delete;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteSession extends Session {
  public static Logger LOGGER = LogManager.getLogger(DeleteSession.class);

  public DeleteSession(Program program, String location, String mailAddress, String password, String target) {
    super(program, location, mailAddress, password, target);
  }

  @Override
  public String main() throws Error {
    try {
      new Delete(this).execute();
    } catch (IOException cause) {
      LOGGER.error("unexpected error", cause);
      // An IOException is logged, then rethrown as Session.Error with the generic message "an
      // unexpected error occurred" and the cause's message as details. invoke reports it as a
      // failure.
      throw new Error(
        "予期しないエラーが発生しました。", cause.getMessage());
    }
    return String.format("動画ID: %s の削除が完了しました。", getTarget());
  }
}

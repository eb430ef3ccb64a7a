/*
 * Base for operations run in the background with a Program, location, mail address, password and
 * target. Subclasses implement main, which either returns a success message or throws Error with a
 * message and optional details. invoke runs main on its own daemon thread and hands the outcome to
 * a Callback.
 */
package jp.bellevex.office.tool.video.process;

import jp.bellevex.office.tool.video.Program;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Session {
  /**
   * This nested Error hides java.lang.Error inside Session and its subclasses. A plain Error in
   * their code means this checked exception.
   */
  public static class Error extends Exception {
    private static final long serialVersionUID = 1L;

    private String details;

    public Error(String message, String details) {
      super(message);
      this.details = details;
    }

    public Error(String message) {
      this(message, null);
    }

    public String getDetails() {
      return details;
    }
  }

  public interface Callback {
    /**
     * details is null on success.
     */
    public void completed(boolean success, String message, String details);
  }

  public static Logger LOGGER = LogManager.getLogger(Session.class);

  private final Program program;
  private final String location;
  private final String mailAddress;
  private final String password;
  private final String target;

  public Session(
    Program program, String location, String mailAddress, String password, String target) {
    this.program = program;
    this.location = location;
    this.mailAddress = mailAddress;
    this.password = password;
    this.target = target;
  }

  public Program getProgram() {
    return program;
  }

  public String getLocation() {
    return location;
  }

  public String getMailAddress() {
    return mailAddress;
  }

  public String getPassword() {
    return password;
  }

  public String getTarget() {
    return target;
  }

  public abstract String main() throws Error;

  public void invoke(Callback callback) {
    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        try {
          // The callback runs on the session thread, not the Swing thread.
          callback.completed(true, main(), null);
        } catch (Error error) {
          callback.completed(false, error.getMessage(), error.getDetails());
        } catch (Throwable cause) {
          LOGGER.error("unexpected error", cause);
          callback.completed(false,
                             "予期しないエラーが発生しました。", cause.getMessage());
        }
      }
    }, "session");
    // As a daemon, a still-running session does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }
}

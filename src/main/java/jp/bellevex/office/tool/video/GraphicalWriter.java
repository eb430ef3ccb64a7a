/*
 * A Writer that passes text to a UI sink. Before a sink is attached, it buffers the text and
 * mirrors it to an optional fallback stream. Once the sink reports disposed, text goes only to the
 * fallback. Writes and sink attachment share the writer's own lock.
 */
package jp.bellevex.office.tool.video;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.SwingUtilities;

public class GraphicalWriter extends Writer {
  public interface Sink {
    public boolean disposed();
    public void write(String s);
  }

  /**
   * Anything printed through this PrintWriter arrives at write below.
   */
  private final PrintWriter printer = new PrintWriter(this);

  private final Writer alternative;
  private final StringWriter buffer;
  private Sink sink;

  public GraphicalWriter(OutputStream alternative) {
    this.alternative = (alternative == null) ? null : new OutputStreamWriter(alternative);
    buffer = new StringWriter();
  }

  public PrintWriter asPrintWriter() {
    return printer;
  }

  public void setSink(Sink sink) {
    synchronized (this) {
      this.sink = sink;
      // Text buffered before attachment is replayed under the lock, so no write can slip in
      // between.
      this.sink.write(buffer.toString());
    }
  }

  @Override
  public void write(char[] characters, int offset, int length) throws IOException {
    final String s = new String(characters, offset, length);
    synchronized (this) {
      if (sink == null) {
        if (alternative != null) alternative.write(s);
        this.buffer.write(s);
        return;
      }
      if (sink.disposed()) {
        if (alternative != null) alternative.write(s);
        return;
      }
      if (SwingUtilities.isEventDispatchThread()) {
        sink.write(s);
      } else {
        // Off the event dispatch thread, the sink call is queued so the sink is only touched on
        // the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override public void run() {
            sink.write(s);
          }
        });
      }
    }
  }

  @Override
  public void flush() throws IOException {
    if (alternative != null) alternative.flush();
  }

  @Override
  public void close() throws IOException {
    if (alternative != null) alternative.close();
  }
}

/*
 * Runs the external converter for one bitrate and waits for it to exit. main builds the command
 * with CommandBuilder and starts the process in the manager's folder, so the segments and
 * index.m3u8 are written there. A ProcessOutputWriter thread copies the process's merged output
 * into the program's writer. Interrupts of the waiting thread are ignored unless the shared
 * UploadContext is aborted, in which case the process is killed.
 */
package jp.bellevex.office.tool.video.process.upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.bellevex.office.tool.video.process.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 変換ストリーム。
 * 
 * <p>変換プロセスを起動して出力を記録します。</p>
 */
public class StreamConverter {
	/**
	 * Collects the executable path followed by its arguments; get returns the list it builds,
	 * which ProcessBuilder takes as the command.
	 */
	public class CommandBuilder {
		private final List<String> command;

		public CommandBuilder(Path command) {
			this.command = new ArrayList<>();
			this.command.add(command.toString());
		}

		public CommandBuilder add(boolean condition, String... arguments) {
			if (!condition) {
				return this;
			}
			for (String s : arguments) {
				command.add(s);
			}
			return this;
		}

		public CommandBuilder add(String... arguments) {
			return add(true, arguments);
		}

		public List<String> get() {
			return command;
		}
	}

	/**
	 * プロセス出力の書き込み。
	 * 
	 * <p>プロセスの標準出力をプログラムの出力に書き込みます。</p>
	 */
	public class ProcessOutputWriter implements Runnable {
		private final BufferedReader reader;
		private final Writer writer;

		public ProcessOutputWriter(InputStream input) throws IOException {
			this.reader = new BufferedReader(new InputStreamReader(input, System.getProperty("file.encoding")));
			this.writer = context.getSession().getProgram().getWriter();
		}

		@Override
		public void run() {
			try (reader; UploadContext.ThreadMonitor monitor = context.registerCurrentThread()) {
				for (;;) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					writer.write(line + System.lineSeparator());
				}
			}
			catch (InterruptedIOException e) {
				// An interrupted read is expected once the upload has been aborted; only otherwise
				// is it reported as a failure.
				if (context.aborted()) {
					LOGGER.debug("aborted");
					return;
				}
				context.abort(e);
			}
			catch (IOException e) {
				context.abort(e);
			}
		}
	}

	public static Logger LOGGER = LogManager.getLogger(StreamConverter.class);

	private final StreamManager manager;
	private final UploadContext context;

	/**
	 * 構築します。
	 * 
	 * @param manager ストリーム管理
	 */
	public StreamConverter(StreamManager manager) {
		this.manager = manager;
		this.context = this.manager.getContext();
	}

	/**
	 * 変換ストリームの処理を行います。
	 * 
	 * @throws IOException 変換に失敗しました。
	 * @throws Aborted 変換処理が中断されました。
	 */
	public void main() throws IOException, UploadContext.Aborted {
		// -loglevel warning is added only when debug logging is off. Segments are named as
		// eight-digit zero-padded numbers such as 00000000.ts, which keeps the string comparison
		// in LastSegment in numeric order.
		ProcessBuilder builder = new ProcessBuilder(
			new CommandBuilder(context.getConverter())
				.add(!LOGGER.isDebugEnabled(), "-loglevel", "warning")
				.add("-i", context.getSession().getSource().toString())
				.add("-b:v", manager.getBitrate())
				.add("-b:a", "64k")
				.add("-s:v", "960x540")
				.add("-f", "hls")
				.add("-hls_playlist_type", "vod")
				.add("-hls_time", "15")
				.add("-hls_segment_filename", "%08d.ts")
				.add("index.m3u8")
				.get()
		);
		// Merging stderr into stdout lets the single writer thread drain all output, so the
		// process cannot block on an unread pipe.
		builder.redirectErrorStream(true);
		builder.directory(manager.getPath().toFile());
		Process process = builder.start();
		Thread writer = new Thread(new ProcessOutputWriter(process.getInputStream()), "processOutputWriter");
		writer.start();
		for (;;) {
			try {
				int code = process.waitFor();
				for (;;) {
					try {
						// Waiting for the writer ensures all converter output has been written
						// before main returns or reports a failure.
						writer.join();
					}
					catch (InterruptedException e) {
						context.abortedAndThrow();
						LOGGER.info("ignored interrupt", e);
						continue;
					}
					break;
				}
				if (code != 0) {
					context.abort(new Session.Error("動画の変換に失敗しました。"));
					context.abortedAndThrow();
				}
				return;
			}
			catch (InterruptedException e) {
				if (context.aborted()) {
					// The converter is killed only when the context was aborted; other interrupts
					// just resume the wait.
					process.destroyForcibly();
					context.abortedAndThrow();
				}
				LOGGER.info("ignored interrupt", e);
			}
		}
	}
}

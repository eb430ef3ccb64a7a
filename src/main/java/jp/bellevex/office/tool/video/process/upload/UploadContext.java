/*
 * Holds the state shared by one upload: session, token, a LastSegment, the ffmpeg path, a fresh
 * temporary output directory, the set of registered threads and the first abort cause. Worker
 * threads register with registerCurrentThread inside try-with-resources; abort records the first
 * cause and interrupts every registered thread, and a thread registering after an abort is
 * interrupted at once. The constructing thread is registered as owner and is released by close.
 * Reads and writes of threads and cause are done under synchronized(this).
 */
package jp.bellevex.office.tool.video.process.upload;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import jp.bellevex.office.tool.video.process.Session;
import jp.bellevex.office.tool.video.process.UploadSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadContext implements Closeable {
	/**
	 * Adds its thread to the context on construction and removes it on close, so it belongs in a
	 * try-with-resources around the thread's work.
	 */
	public class ThreadMonitor implements AutoCloseable {
		private final Thread thread;

		private ThreadMonitor(Thread thread) {
			this.thread = thread;
			register(this.thread);
		}

		public boolean aborted() {
			return UploadContext.this.aborted();
		}

		public void abort(Throwable cause) {
			UploadContext.this.abort(cause);
		}

		@Override
		public void close() {
			UploadContext.this.unregister(thread);
		}
	}

	/**
	 * Carries no cause of its own; getCause returns whatever the context has recorded when it is
	 * called.
	 */
	public class Aborted extends Exception {
		private static final long serialVersionUID = 1L;

		@Override
		public Throwable getCause() {
			return UploadContext.this.getCause();
		}
	}

	public static Logger LOGGER = LogManager.getLogger(UploadContext.class);

	private final UploadSession session;
	private final String token;
	private final LastSegment lastSegment;
	private final Path converter;
	private final Path output;

	private final Set<Thread> threads;
	private final Thread ownerThread;
	private Throwable cause;

	public UploadContext(UploadSession session, String token) throws IOException, Session.Error {
		this.session = session;
		this.token = token;
		this.converter = getSession().getProgram().getPath("binary/ffmpeg.exe");
		this.lastSegment = new LastSegment();
		// The executable check runs before the output directory is made, so a missing converter
		// leaves no temporary directory behind.
		if (!(Files.isRegularFile(converter) && Files.isExecutable(converter))) {
			throw new Session.Error("ffmpeg.exe\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002");
		} else {
			// Creates a uniquely named directory with no prefix under the program's output path,
			// which must already exist.
			this.output = Files.createTempDirectory(getSession().getProgram().getPath("output"), null);
			LOGGER.info("output directory: {}", output);
			this.threads = new HashSet<>();
			this.ownerThread = Thread.currentThread();
			this.threads.add(ownerThread);
			this.cause = null;
		}
	}

	public UploadSession getSession() {
		return session;
	}

	public String getToken() {
		return token;
	}

	public LastSegment getLastSegment() {
		return lastSegment;
	}

	public Path getConverter() {
		return converter;
	}

	public Path getOutput() {
		return output;
	}

	protected void register(Thread thread) {
		// Checking the cause under the same lock as abort means a thread is either in the set when
		// abort interrupts it, or is interrupted here.
		synchronized (this) {
			if (aborted()) {
				thread.interrupt();
			} else {
				threads.add(thread);
			}
		}
	}

	protected void unregister(Thread thread) {
		synchronized (this) {
			threads.remove(thread);
		}
	}

	public ThreadMonitor registerCurrentThread() {
		return new ThreadMonitor(Thread.currentThread());
	}

	public boolean aborted() {
		synchronized (this) {
			return (cause != null);
		}
	}

	public void abortedAndThrow() throws Aborted {
		if (aborted()) {
			throw new Aborted();
		}
	}

	/**
	 * Every call is logged, but only the first cause is kept and only that call interrupts the
	 * threads.
	 */
	public void abort(Throwable cause) {
		LOGGER.error("unexpected error", cause);
		synchronized (this) {
			if (aborted()) {
				return;
			} else {
				this.cause = cause;
				for (Thread thread: threads) {
					thread.interrupt();
				}
			}
		}
	}

	public Throwable getCause() {
		synchronized (this) {
			return cause;
		}
	}

	@Override
	public void close() throws IOException {
		LOGGER.debug("closing context");
		unregister(ownerThread);
		// After an abort the output directory is not marked for deletion, so its contents remain
		// on disk.
		if (aborted()) {
			return;
		}
		getOutput().toFile().deleteOnExit();
		LOGGER.debug("closed context");
	}
}

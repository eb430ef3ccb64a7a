/*
 * Watches the StreamManager's directory for created and modified entries on a daemon thread and
 * hands finished files to the manager through putFile. A file counts as finished once it has been
 * created, then modified, and then some other file is created; the newest file therefore stays in
 * created and is not handed over here. start launches run, which takes each watch key, passes
 * every event's file name to EventManager and resets the key. terminate, or an abort of the shared
 * UploadContext, interrupts the thread; after join, queued returns the handed-over names. Any
 * throwable in run, including a Session.Error for a change to a handed-over file, goes to
 * context.abort.
 */
package jp.bellevex.office.tool.video.process.upload;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.bellevex.office.tool.video.process.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamWatcher implements Runnable, Closeable {
	/**
	 * matches compares by reference against the wrapped standard kind, so it is tested directly
	 * against event.kind() in run.
	 */
	public static enum Kind {
		Overflow(StandardWatchEventKinds.OVERFLOW),
		Created(StandardWatchEventKinds.ENTRY_CREATE),
		Modified(StandardWatchEventKinds.ENTRY_MODIFY),
		Deleted(StandardWatchEventKinds.ENTRY_DELETE);

		private final WatchEvent.Kind<?> kind;

		private Kind(WatchEvent.Kind<?> kind) {
			this.kind = kind;
		}

		public WatchEvent.Kind<?> get() {
			return kind;
		}

		public boolean matches(WatchEvent.Kind<?> kind) {
			return (kind == get());
		}
	}

	/**
	 * Used only from the watcher thread, so its sets are unsynchronized. created and modified keep
	 * insertion order, so files are handed over in the order they appeared; queued keeps every
	 * name already given to putFile.
	 */
	public class EventManager {
		private final Set<String> created = new LinkedHashSet<>();
		private final Set<String> modified = new LinkedHashSet<>();
		protected final Set<String> queued = new HashSet<>();

		public EventManager() {}

		/**
		 * A name that was already handed over raises Session.Error, and a repeated create is only
		 * logged. Example: created a, modified a, created b puts a into queued, calls putFile(a)
		 * and leaves created = {b}. An entry created but never modified is skipped and waits for a
		 * later modify and another create.
		 */
		public void created(String file) throws Session.Error {
			if (queued.contains(file)) {
				throw new Session.Error("\u8ee2\u9001\u4e2d\u306e\u30d5\u30a1\u30a4\u30eb\u304c\u518d\u4f5c\u6210\u3055\u308c\u307e\u3057\u305f\u3002", file);
			} else if (this.created.contains(file)) {
				LOGGER.info("duplicated created {}", file);
			} else {
				// a new file appearing means earlier created and modified files are complete
				for (Iterator<String> names = this.created.iterator(); names.hasNext();) {
					String name = names.next();
					if (!modified.contains(name)) {
						continue;
					}
					queued.add(name);
					// Removing through the iterator keeps the loop over created valid while
					// entries are dropped.
					names.remove();
					modified.remove(name);
					manager.putFile(name);
				}
				this.created.add(file);
			}
		}

		/**
		 * A modify for a name never seen as created, such as a file present before watching began,
		 * is logged and dropped, so that file is never handed over.
		 */
		public void modified(String file) throws Session.Error {
			if (queued.contains(file)) {
				throw new Session.Error("\u8ee2\u9001\u4e2d\u306e\u30d5\u30a1\u30a4\u30eb\u304c\u5909\u66f4\u3055\u308c\u307e\u3057\u305f\u3002", file);
			} else if (!created.contains(file)) {
				LOGGER.info("uncreated modified {}", file);
			} else {
				this.modified.add(file);
			}
		}
	}

	public static Logger LOGGER = LogManager.getLogger(StreamWatcher.class);

	private final StreamManager manager;
	private final UploadContext context;
	private final WatchService watcher;
	private final WatchKey key;
	private final Thread thread;
	private final AtomicBoolean terminate;
	private final EventManager events;

	/**
	 * Registers only create and modify events; overflow events arrive anyway and run skips them.
	 * The thread is a daemon and is not started until start is called.
	 */
	public StreamWatcher(StreamManager manager) throws IOException {
		this.manager = manager;
		this.context = this.manager.getContext();
		this.watcher = FileSystems.getDefault().newWatchService();
		this.key = this.manager.getPath().register(this.watcher, Kind.Created.get(), Kind.Modified.get());
		this.thread = new Thread(this, "watcher");
		this.thread.setDaemon(true);
		this.terminate = new AtomicBoolean(false);
		this.events = new EventManager();
	}

	public void start() {
		thread.start();
	}

	public void terminate() {
		// The flag is set before the interrupt so the catch in run treats the interrupt as a
		// request to stop rather than a stray one to ignore.
		terminate.set(true);
		thread.interrupt();
	}

	public void join() throws InterruptedException {
		thread.join();
	}

	public Set<String> queued() {
		// The set is written by the watcher thread without locking, so it is read only once that
		// thread has ended, and a copy is returned.
		if (thread.isAlive()) {
			throw new IllegalStateException();
		} else {
			return new HashSet<String>(events.queued);
		}
	}

	@Override
	public void run() {
		try {
			// Registering lets context.abort interrupt this thread; leaving the try block
			// unregisters it.
			try (UploadContext.ThreadMonitor monitor = context.registerCurrentThread()) {
				for (;;) {
					WatchKey key;
					try {
						// Blocks until a key is signalled. An interrupt ends the loop when
						// terminate was called or the context is aborted; any other interrupt is
						// logged and the wait resumes.
						key = watcher.take();
					} catch (InterruptedException e) {
						if (terminate.get()) {
							break;
						} else if (monitor.aborted()) {
							LOGGER.debug("aborted");
							break;
						}
						LOGGER.info("ignored interrupt", e);
						continue;
					}
					for (WatchEvent<?> event: key.pollEvents()) {
						// Overflow means events were lost, so files whose events were dropped are
						// not tracked.
						if (Kind.Overflow.matches(event.kind())) {
							LOGGER.info("ignored watcher overflow");
							continue;
						}
						@SuppressWarnings("unchecked")
						WatchEvent<Path> changed = (WatchEvent<Path>)event;
						if (Kind.Created.matches(event.kind())) {
							events.created(changed.context().toString());
						}
						if (Kind.Modified.matches(event.kind())) {
							events.modified(changed.context().toString());
						}
					}
					// reset returns false once the key is no longer valid, for example after close
					// cancels it, and the loop then ends.
					if (!key.reset()) {
						LOGGER.info("ignored key reset calcelled");
						break;
					}
				}
			}
		} catch (Throwable cause) {
			context.abort(cause);
		}
	}

	/**
	 * Called after join(), or after an abort. A thread still blocked in take() gets
	 * ClosedWatchServiceException, which run() passes to context.abort.
	 */
	@Override
	public void close() throws IOException {
		LOGGER.debug("closing watcher");
		this.key.cancel();
		this.watcher.close();
		LOGGER.debug("closed watcher");
	}
}

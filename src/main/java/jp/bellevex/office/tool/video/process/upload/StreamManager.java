/*
 * Coordinates conversion and upload for one bitrate. The constructor creates the output/bitrate
 * folder and wires a StreamUploader, StreamWatcher and StreamConverter to one shared queue of file
 * names. main runs the converter on the calling thread while the uploader drains the queue on its
 * own thread. When conversion ends it stops the watcher, queues any files still left in the
 * folder, then queues the terminate marker and waits for the uploader, so every queued file is
 * handled before main returns.
 */
package jp.bellevex.office.tool.video.process.upload;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ストリーム管理。
 * 
 * <p>変換とアップロードの制御を行います。</p>
 */
public class StreamManager implements Closeable {
	/**
	 * ストリーム情報。
	 * 
	 * <p>変換されたファイルまたは終了を格納します。</p>
	 */
	public static class Content {
		/**
		 * null marks the end of the stream; any other value is a file name inside the manager's
		 * folder.
		 */
		private final String file;

		private Content(String file) {
			this.file = file;
		}

		/**
		 * 処理終了かを取得します。
		 * 
		 * @return 処理終了の場合は{@code true}
		 */
		public boolean terminate() {
			return file == null;
		}

		/**
		 * ファイル名を取得します。
		 * 
		 * @return ファイル名
		 */
		public String get() {
			return file;
		}

		/**
		 * 終了を表す{@link Content}です。
		 */
		public static final Content terminate = new Content(null);

		/**
		 * {@link Content}を生成します。
		 * 
		 * @param file ファイル名
		 * @return {@link Content}
		 */
		public static Content create(String file) {
			return new Content(file);
		}
	}

	public static Logger LOGGER = LogManager.getLogger(StreamManager.class);

	private final UploadContext context;
	private final String bitrate;
	private final Path path;
	private final BlockingQueue<Content> queue;
	private final StreamUploader uploader;
	private final StreamWatcher watcher;
	private final StreamConverter converter;

	/**
	 * 構築します。
	 * 
	 * @param context　アップロードコンテキスト
	 * @param bitrate　ビットレート
	 * @throws IOException 要求されたフォルダが作成されませんでした。
	 */
	public StreamManager(UploadContext context, String bitrate) throws IOException {
		this.context = context;
		this.bitrate = bitrate;
		this.path = this.context.getOutput().resolve(this.bitrate);
		Files.createDirectories(this.path);
		// The queue is unbounded, so offer in putContent never rejects an entry.
		this.queue = new LinkedBlockingQueue<>();
		this.uploader = new StreamUploader(this);
		this.watcher = new StreamWatcher(this);
		this.converter = new StreamConverter(this);
	}

	/**
	 * アップロードコンテキストを取得します。
	 * 
	 * @return アップロードコンテキスト
	 */
	public UploadContext getContext() {
		return this.context;
	}

	/**
	 * ビットレートを取得します。
	 * 
	 * @return ビットレート
	 */
	public String getBitrate() {
		return this.bitrate;
	}

	/**
	 * ストリームにファイル名を記録します。
	 * 
	 * @param content 記録するファイル名
	 */
	public void putContent(Content content) {
		if (!content.terminate()) {
			// Every queued file is reported to LastSegment before the uploader can take it.
			this.context.getLastSegment().monitor(this.bitrate, content.get());
		}
		queue.offer(content);
	}

	/**
	 * ストリームにファイル名を記録します。
	 * 
	 * @param file 記録するファイル名
	 */
	public void putFile(String file) {
		putContent(Content.create(file));
	}

	/**
	 * ストリームからファイルを取得します。
	 * 
	 * @return ストリーム情報
	 * @throws InterruptedException 取得時に中断しました。
	 */
	public Content takeContent() throws InterruptedException {
		return queue.take(); // 中断可能:InterruptedException
	}

	/**
	 * 変換先のフォルダを取得します。
	 * 
	 * @return 変換先のフォルダ
	 */
	public Path getPath() {
		return this.path;
	}

	/**
	 * 対象のフォルダ内に残っているファイルを記録します。
	 * 
	 * @param queued 既に記録済みのファイル
	 * @throws IOException 既存のファイルの一覧が取得できませんでした。
	 */
	protected void queueRemainingFiles(Set<String> queued) throws IOException {
		// Matches bare file names against the watcher's set, skipping subdirectories, so only
		// files the watcher did not queue are added.
		try (Stream<Path> files = Files.list(this.path)) {
			files
				.filter(path -> !Files.isDirectory(path))
				.map(path -> path.getFileName().toString())
				.filter(file -> !queued.contains(file))
				.forEach(file -> putFile(file));
		}
	}

	/**
	 * ストリームの処理を行います。
	 * 
	 * @throws IOException 変換に失敗しました。
	 * @throws Aborted 変換処理が中断されました。
	 */
	public void main() throws IOException, UploadContext.Aborted {
		LOGGER.info("ビットレート {} の変換とアップロードを開始します。", this.bitrate);
		uploader.start();
		watcher.start();
		converter.main();
		// The watcher is stopped only after the converter has exited, so it can still see files
		// written at the very end.
		watcher.terminate();
		// 中断不可:InterruptedException
		for (;;) {
			try {
				// An interrupt does not end the wait: if abortedAndThrow returns, the join is
				// tried again.
				watcher.join();
			}
			catch (InterruptedException e) {
				context.abortedAndThrow();
				LOGGER.info("ignored interrupt", e);
				continue;
			}
			break;
		}
		// Runs only after the watcher thread has finished, so the set it passes is no longer being
		// filled.
		queueRemainingFiles(watcher.queued());
		// The marker must follow the remaining files, because the uploader stops at the first
		// terminate it takes.
		putContent(Content.terminate);
		// 中断不可:InterruptedException
		for (;;) {
			try {
				uploader.join();
			}
			catch (InterruptedException e) {
				context.abortedAndThrow();
				LOGGER.info("ignored interrupt", e);
				continue;
			}
			break;
		}
		LOGGER.info("ビットレート {} の処理が完了しました。", this.bitrate);
	}

	/**
	 * 出力先のフォルダを削除します。
	 * 
	 * @throws IOException 出力先のフォルダが削除できませんでした。
	 */
	@Override
	public void close() throws IOException {
		LOGGER.debug("closing stream {}", this.bitrate);
		this.watcher.close();
		// After an abort the folder is left in place and may still hold files that were not
		// uploaded.
		if (context.aborted()) {
			return;
		}
		// Files.delete removes only an empty directory, so this succeeds only if the uploader has
		// deleted every file.
		Files.delete(this.path);
		LOGGER.debug("closed stream {}", this.bitrate);
	}
}

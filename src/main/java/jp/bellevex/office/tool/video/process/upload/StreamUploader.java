/*
 * Uploads the files a StreamManager queues, one at a time in queue order, on a daemon thread named
 * uploader, and deletes each local file once it has been sent. The thread stops at the terminate
 * marker and returns quietly when interrupted after an abort. Any other failure is passed to the
 * shared UploadContext.
 */
package jp.bellevex.office.tool.video.process.upload;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.bellevex.office.tool.video.process.Session;
import jp.bellevex.office.tool.video.process.method.FileUpload;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * アップロードストリーム。
 * 
 * <p>ストリームに記録されたファイルをアップロードします。</p>
 */
public class StreamUploader implements Runnable {
	public static Logger LOGGER = LogManager.getLogger(StreamUploader.class);

	private final StreamManager manager;
	private final UploadContext context;
	private final Thread thread;

	/**
	 * 構築します。
	 * 
	 * @param manager ストリーム管理
	 */
	public StreamUploader(StreamManager manager) {
		this.manager = manager;
		this.context = this.manager.getContext();
		this.thread = new Thread(this, "uploader");
		// As a daemon thread it does not keep the JVM running by itself.
		this.thread.setDaemon(true);
	}

	/**
	 * アップロードストリームを起動します。
	 */
	public void start() {
		this.thread.start();
	}

	/**
	 * アップロードストリームの終了を待ちます。
	 * 
	 * @throws InterruptedException 中断されました。
	 */
	public void join() throws InterruptedException {
		thread.join(); // 中断可能:InterruptedException
	}

	/**
	 * ファイルをアップロードします。
	 * 
	 * @param file ファイル
	 * @throws IOException ファイルがアップロードできませんでした。
	 * @throws Error セッションが処理を中断しました。
	 */
	protected void process(String file) throws IOException, Session.Error {
		LOGGER.info("upload {}/{}", manager.getBitrate(), file);
		Path input = manager.getPath().resolve(file);
		long size = Files.size(input);
		new FileUpload(context.getSession()).execute(context.getToken(), input, manager.getBitrate() + "/" + file);
		// If the size differs after the PUT, the file changed while it was being sent, so this
		// fails and the file is not deleted.
		if (size != Files.size(input)) {
			throw new Session.Error("送信中のファイルに変更が発生しました。", file);
		}
		Files.delete(input);
	}

	/**
	 * アップロードストリームの処理を行います。
	 */
	@Override
	public void run() {
		try (UploadContext.ThreadMonitor monitor = context.registerCurrentThread()) {
			for (;;) {
				StreamManager.Content content;
				try {
					content = manager.takeContent(); // 中断可能:InterruptedException
				}
				catch (InterruptedException e) {
					// An interrupt without an abort is logged and the wait resumes.
					if (monitor.aborted()) {
						LOGGER.debug("aborted");
						return;
					}
					LOGGER.info("ignored interrupt", e);
					continue;
				}
				if (content.terminate()) {
					return;
				}
				try {
					process(content.get());
				}
				catch (InterruptedIOException e) {
					if (monitor.aborted()) {
						LOGGER.debug("aborted");
						return;
					}
					// Outside an abort the exception propagates to the outer catch, which aborts
					// the whole context.
					throw e;
				}
			}
		}
		catch (Throwable e) {
			context.abort(e);
		}
	}
}

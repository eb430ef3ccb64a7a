/*
 * Sends one local file as the raw body of a PUT to /v1/fileUpload followed by a relative path,
 * authenticated by the upload token in the X-Token header. Any response other than 200 becomes a
 * Session.Error carrying the code.
 */
package jp.bellevex.office.tool.video.process.method;

import at.pkgs.web.client.Connections;
import at.pkgs.web.client.LocationBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.bellevex.office.tool.video.process.Session;

/**
 * ファイルのアップロードを行う。
 */
public class FileUpload {
	private final Session session;

	/**
	 * 構築します。
	 * 
	 * @param session　セッションオブジェクト
	 */
	public FileUpload(Session session) {
		this.session = session;
	}

	/**
	 * ファイルをアップロードします。
	 * 
	 * @param token アップロードトークン
	 * @param input ファイル
	 * @param relative 相対パス
	 * @throws IOException セッションが失敗します。
	 * @throws Error セッションが処理を中断しました。
	 */
	public void execute(String token, Path input, String relative) throws IOException, Session.Error {
		LocationBuilder location = new LocationBuilder(session.getLocation());
		location.path("/v1/fileUpload");
		// StreamUploader passes bitrate/file here, so each segment lands under its own bitrate on
		// the server.
		location.path(relative);

		HttpURLConnection connection = Connections.openHttpURLConnection(location.toString());
		try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");
			// Declares the exact body length up front so the file is streamed rather than buffered
			// in memory; this must happen before getOutputStream.
			connection.setFixedLengthStreamingMode(Files.size(input));
			connection.setRequestProperty("X-Token", token);
			try (OutputStream output = connection.getOutputStream()) {
				Files.copy(input, output);
			}
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				break;

			default:
				throw new Session.Error(String.format("サーバーは予期しない応答コード(%d)を返しました。", connection.getResponseCode()));
			}
		}
		finally {
			connection.disconnect();
		}
	}
}

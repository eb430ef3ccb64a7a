/*
 * Tells the server that all files of an upload have been sent. It POSTs a form holding only the
 * last segment to /v1/completeUpload and identifies the upload by the BeginUpload token in the
 * X-Token header rather than by credentials. A 200 response returns normally; 404, 409 and any
 * other code each become a Session.Error with its own message.
 */
package jp.bellevex.office.tool.video.process.method;

import at.pkgs.web.client.Connections;
import at.pkgs.web.client.FormBuilder;
import at.pkgs.web.client.LocationBuilder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import jp.bellevex.office.tool.video.process.Session;

/**
 * アップロード完了を通知する。
 */
public class CompleteUpload {
	private final Session session;

	/**
	 * 構築します。
	 * 
	 * @param session　セッションオブジェクト
	 */
	public CompleteUpload(Session session) {
		this.session = session;
	}

	/**
	 * アップロード完了を通知します。
	 * 
	 * @param token アップロードトークン
	 * @param lastSegment 最終インデックス
	 * @throws IOException セッションが失敗します。
	 * @throws Error セッションが処理を中断しました。
	 */
	public void execute(String token, String lastSegment) throws IOException, Session.Error {
		LocationBuilder location = new LocationBuilder(session.getLocation());
		location.path("/v1/completeUpload");

		FormBuilder form = new FormBuilder();
		// The value is sent exactly as given; nothing here checks that it names an uploaded file.
		form.append("最終セグメント", lastSegment);

		HttpURLConnection connection = Connections.openHttpURLConnection(location.toString());
		try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The header must be set before the body stream is opened below, since headers cannot
			// be changed once the request has been sent.
			connection.setRequestProperty("X-Token", token);
			try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
				form.writeTo(output, false);
			}
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				break;

			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new Session.Error("指定された動画IDは存在しないかアップデート完了可能なステータスではありません。");

			case HttpURLConnection.HTTP_CONFLICT:
				throw new Session.Error("指定された動画IDはアップデート完了可能なステータスではありません。");

			default:
				throw new Session.Error(String.format("サーバーは予期しない応答コード(%d)を返しました。", connection.getResponseCode()));
			}
		}
		finally {
			connection.disconnect();
		}
	}
}

/*
 * Requests an upload token for the session's target video. It POSTs the session's mail address,
 * password and video ID as a form to /v1/beginUpload and returns the X-Token response header;
 * FileUpload and CompleteUpload later send that token back in their own X-Token request headers.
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
 * アップロード開始を行う。
 */
public class BeginUpload {
	private final Session session;

	/**
	 * 構築します。
	 * 
	 * @param session　セッションオブジェクト
	 */
	public BeginUpload(Session session) {
		this.session = session;
	}

	/**
	 * アップロードを開始します。
	 * 
	 * @return アップロードトークン
	 * @throws IOException セッションが失敗します。
	 * @throws Error セッションが処理を中断しました。
	 */
	public String execute() throws IOException, Session.Error {
		LocationBuilder location = new LocationBuilder(session.getLocation());
		location.path("/v1/beginUpload");

		FormBuilder form = new FormBuilder();
		form.append("メールアドレス", session.getMailAddress());
		form.append("パスワード", session.getPassword());
		form.append("動画ID", session.getTarget());

		// Output is enabled and the method is set before getOutputStream is called, because the
		// request cannot be reconfigured once its body stream is open.
		HttpURLConnection connection = Connections.openHttpURLConnection(location.toString());
		try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
				form.writeTo(output, false);
			}
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				// Returns null if the server answers 200 without an X-Token header.
				return connection.getHeaderField("X-Token");

			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new Session.Error("メールアドレスまたはパスワードが間違っています。");

			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new Session.Error("指定された動画IDは存在しないかアップロード可能なステータスではありません。");

			default:
				throw new Session.Error(String.format("サーバーは予期しない応答コード(%d)を返しました。", connection.getResponseCode()));
			}
		}
		finally {
			// Runs on every path, including each thrown Session.Error, so the connection is
			// released.
			connection.disconnect();
		}
	}
}

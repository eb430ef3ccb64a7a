/*
 * Deletes the session's target video on the server. It POSTs the mail address, password and video
 * ID as a form to /v1/delete and accepts only a 200 response. It authenticates with those
 * credentials and needs no upload token, so it does not depend on an earlier BeginUpload.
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
 * 動画の削除を行う。
 */
public class Delete {
	private final Session session;

	/**
	 * 構築します。
	 * 
	 * @param session　セッションオブジェクト
	 */
	public Delete(Session session) {
		this.session = session;
	}

	/**
	 * 動画を削除します。
	 * 
	 * @throws IOException セッションが失敗します。
	 * @throws Error セッションが処理を中断しました。
	 */
	public void execute() throws IOException, Session.Error {
		LocationBuilder location = new LocationBuilder(session.getLocation());
		location.path("/v1/delete");

		FormBuilder form = new FormBuilder();
		form.append("メールアドレス", session.getMailAddress());
		form.append("パスワード", session.getPassword());
		form.append("動画ID", session.getTarget());

		HttpURLConnection connection = Connections.openHttpURLConnection(location.toString());
		try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
				form.writeTo(output, false);
			}
			// 403 means the credentials were rejected and 404 that the video is missing or cannot
			// be deleted in its current state; any other code, including other 2xx codes, becomes
			// a generic error carrying the code.
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				break;

			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new Session.Error("メールアドレスまたはパスワードが間違っています。");

			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new Session.Error("指定された動画IDは存在しないか削除可能なステータスではありません。");

			default:
				throw new Session.Error(String.format("サーバーは予期しない応答コード(%d)を返しました。", connection.getResponseCode()));
			}
		}
		finally {
			connection.disconnect();
		}
	}
}

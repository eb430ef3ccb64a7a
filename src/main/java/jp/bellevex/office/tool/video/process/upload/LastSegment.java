/*
 * Tracks the greatest .ts segment name reported for each bitrate and checks that all bitrates end
 * on the same segment. The map is guarded by the instance lock because monitor and get may run on
 * different threads.
 */
package jp.bellevex.office.tool.video.process.upload;

import java.util.HashMap;
import java.util.Map;

import jp.bellevex.office.tool.video.process.Session;

/**
 * 最終セグメント。
 */
public class LastSegment {
	private final Map<String, String> map;

	/**
	 * 構築します。
	 */
	public LastSegment() {
		this.map = new HashMap<>();
	}

	/**
	 * 書き込まれたファイルを監視します。
	 * 
	 * <p>{@code .ts}ファイルのみを対象とし、{@code index.m3u8}は最終セグメントから除外します。</p>
	 * 
	 * @param bitrate ビットレート
	 * @param file 書き込まれたファイル
	 */
	public void monitor(String bitrate, String file) {
		if (!file.endsWith(".ts")) {
			return;
		}
		synchronized (this) {
			if (!map.containsKey(bitrate)) {
				map.put(bitrate, file);
			}
			// Names compare as strings, which follows segment order because they are zero-padded:
			// 00000010.ts sorts after 00000009.ts.
			if (file.compareTo(map.get(bitrate)) > 0) {
				map.put(bitrate, file);
			}
		}
	}

	/**
	 * 最終セグメントを判断します。
	 * 
	 * @return 最終セグメント
	 * @throws Error 最終セグメントが有効ではありません。
	 */
	public String get() throws Session.Error {
		String file = null;

		synchronized (this) {
			for (String bitrate : map.keySet()) {
				if (map.get(bitrate) == null) {
					continue;
				}
				if (file == null) {
					file = map.get(bitrate);
				}
				// A bitrate ending on 00000041.ts while another ends on 00000042.ts fails here.
				if (!file.equals(map.get(bitrate))) {
					throw new Session.Error("動画の変換時に異状が発生しました(最終インデックス相違)。");
				}
			}
		}
		if (file == null) {
			throw new Session.Error("動画の変換時に異状が発生しました(最終インデックスなし)。");
		}
		return file;
	}
}

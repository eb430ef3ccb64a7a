/*
 * Tests parts of the upload package without a server: LastSegment, a StreamWatcher's EventManager
 * feeding a StreamManager, and UploadContext's converter check and abort handling. All tests share
 * one Program, started on a fresh base, and one UploadSession for video1.
 */
package jp.bellevex.office.tool.video.process.upload;

import static jp.bellevex.office.tool.video.TestPrograms.base;
import static jp.bellevex.office.tool.video.TestPrograms.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.bellevex.office.tool.video.Program;
import jp.bellevex.office.tool.video.TestPrograms;
import jp.bellevex.office.tool.video.process.Session;
import jp.bellevex.office.tool.video.process.UploadSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UploadRulesTest {
	static Program program;
	static UploadSession session;

	@BeforeAll
	public static void startProgram() throws Exception {
		program = start(base()).getProgram();
		session = new UploadSession(program, null, null, null, null, "video1");
	}

	@Test
	public void lastSegmentIsTheGreatestTsFileThatEveryBitrateEndsOn() throws Exception {
		// Nothing monitored yet, so get has no last segment to give.
		LastSegment last = new LastSegment();
		assertEquals("動画の変換時に異状が発生しました(最終インデックスなし)。",
			assertThrows(Session.Error.class, last::get).getMessage());
		last.monitor("400k", "00000009.ts");
		last.monitor("400k", "00000010.ts");
		// Names other than .ts files, such as the playlist, leave the last segment unchanged.
		last.monitor("400k", "index.m3u8");
		last.monitor("800k", "00000010.ts");
		last.monitor("800k", "00000002.ts");
		// 400k ends on 00000010.ts, and 800k's greatest name is also 00000010.ts since 00000002.ts
		// is smaller, so both agree.
		assertEquals("00000010.ts", last.get());
		// 800k now ends on 00000011.ts while 400k stays on 00000010.ts, so get reports the
		// mismatch.
		last.monitor("800k", "00000011.ts");
		assertEquals("動画の変換時に異状が発生しました(最終インデックス相違)。",
			assertThrows(Session.Error.class, last::get).getMessage());
	}

	@Test
	public void watchedFileIsHandedOnOnceFinishedAndMayNotChangeAfter() throws Exception {
		UploadContext context = new UploadContext(session, "token");
		StreamManager manager = new StreamManager(context, "400k");
		StreamWatcher.EventManager events = new StreamWatcher(manager).new EventManager();
		events.created("00000000.ts");
		// A modified file is handed on only once another file is created after it.
		events.modified("00000000.ts");
		// Not yet: no other file was created.
		assertThrows(Session.Error.class, context.getLastSegment()::get);
		// The new segment hands 00000000.ts to both the manager's content and the last segment.
		events.created("00000001.ts");
		assertEquals("00000000.ts", manager.takeContent().get());
		// Created but not modified, so not handed on.
		events.created("index.m3u8");
		assertEquals("00000000.ts", context.getLastSegment().get());
		// A file already handed on may not be changed or created again; the error's details name
		// that file.
		assertEquals("00000000.ts", assertThrows(Session.Error.class, () -> events.modified("00000000.ts")).getDetails());
		assertEquals("00000000.ts", assertThrows(Session.Error.class, () -> events.created("00000000.ts")).getDetails());
	}

	@Test
	public void uploadContextNeedsTheConverterAndKeepsTheFirstAbort() throws Exception {
		Path converter = program.getPath("binary/ffmpeg.exe");
		// The converter is removed to make the constructor fail, and the finally block links it
		// back so the shared base stays usable for the other tests.
		Files.delete(converter);
		try {
			assertTrue(assertThrows(Session.Error.class, () -> new UploadContext(session, "token")).getMessage().startsWith("ffmpeg.exe"));
		} finally {
			Files.createSymbolicLink(converter, TestPrograms.ffmpeg());
		}
		UploadContext context = new UploadContext(session, "token");
		IOException first = new IOException("first");
		context.abort(first);
		// The first abort interrupts the registered threads, the creating one among them.
		assertTrue(Thread.interrupted());
		context.abort(new IOException("second"));
		assertFalse(Thread.interrupted());
		// abortedAndThrow wraps the first cause in Aborted; the second abort did not replace it.
		assertSame(first, assertThrows(UploadContext.Aborted.class, context::abortedAndThrow).getCause());
	}
}

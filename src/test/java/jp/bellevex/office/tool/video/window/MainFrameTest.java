/*
 * Drives MainFrame on a fresh base: the file chooser behind its button, the input checks that list
 * each panel's messages, and the password dialog shown before a delete. Actions that open a modal
 * dialog are started with invokeLater, since invokeAndWait would block until the dialog closed;
 * the test thread then finds the dialog with waitFor and works on it through onEventThread.
 */
package jp.bellevex.office.tool.video.window;

import static jp.bellevex.office.tool.video.TestPrograms.base;
import static jp.bellevex.office.tool.video.TestPrograms.find;
import static jp.bellevex.office.tool.video.TestPrograms.onEventThread;
import static jp.bellevex.office.tool.video.TestPrograms.start;
import static jp.bellevex.office.tool.video.TestPrograms.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class MainFrameTest {
	// The panels' own messages, written as they are in DestinationPanel and AccountPanel.
	static final String NO_SITE = "\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5148 \u304c\u672a\u9078\u629e\u3067\u3059\u3002";
	static final String NO_OTHER = "\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5148: \u305d\u306e\u4ed6 \u304c\u7a7a\u6b04\u3067\u3059\u3002";
	static final String NO_MAIL = "\u30a2\u30ab\u30a6\u30f3\u30c8\u60c5\u5831: \u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9 \u304c\u7a7a\u6b04\u3067\u3059\u3002";

	/**
	 * The first JButton with exactly this text in find's depth-first order; get throws
	 * NoSuchElementException if there is none.
	 */
	static JButton button(java.awt.Container root, String text) {
		return find(root, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	/**
	 * Each panel appends its own messages to one list, in the order destination, account, video,
	 * which fixes the order of the expected lists.
	 */
	static List<String> check(MainFrame frame, MainFrame.Action action) {
		List<String> errors = new ArrayList<>();
		for (MainFrame.Part part : List.<MainFrame.Part>of(frame.getDestinationPanel(), frame.getAccountPanel(), frame.getVideoPanel())) {
			part.checkInput(action, errors);
		}
		return errors;
	}

	@Test
	public void chooseShowsTheFileAndKeepsItsFolder() throws Exception {
		Path base = base();
		Path video = Files.createFile(base.resolve("video.mp4"));
		MainFrame frame = start(base);
		// Clicking opens a modal chooser, so the click is queued rather than run with
		// invokeAndWait.
		SwingUtilities.invokeLater(() -> button(frame.getContentPane(), "選択").doClick());
		// waitFor polls every 50 ms up to 200 times, about 10 s, before giving up.
		JDialog dialog = waitFor(JDialog.class);
		onEventThread(() -> {
			JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class).get(0);
			assertEquals("MPEG-4(.mp4)", chooser.getFileFilter().getDescription());
			chooser.setSelectedFile(video.toFile());
			// Approving closes the chooser with the file as the selection.
			chooser.approveSelection();
		});
		onEventThread(() -> {
			assertEquals(video.toString(), frame.getVideoPanel().getFile());
			frame.getVideoPanel().updateConfiguration();
			frame.getProgram().save();
		});
		Properties saved = new Properties();
		try (Reader reader = Files.newBufferedReader(base.resolve("configuration.local.properties"))) {
			saved.load(reader);
		}
		// The folder of the chosen file is kept, not the file itself.
		assertEquals(base.toString(), saved.getProperty("mainFrame.video.location"));
	}

	@Test
	public void actionWithMissingInputListsItInOneDialog() throws Exception {
		MainFrame frame = start(base());
		// With nothing filled in, Upload stops at the input check and shows its message dialog.
		SwingUtilities.invokeLater(() -> frame.act(MainFrame.Action.Upload));
		MessageDialog dialog = waitFor(MessageDialog.class);
		String details = onEventThread(() -> {
			assertEquals("入力内容を確認してください。", find(dialog.getContentPane(), JLabel.class).get(0).getText());
			String text = find(dialog.getContentPane(), JTextArea.class).get(0).getText();
			dialog.dispose();
			return text;
		});
		// Each detail line starts with one marker character, which substring(1) drops before
		// comparing. On a fresh base both site and mail address are empty.
		assertEquals(List.of(NO_SITE, NO_MAIL, "動画情報: 動画ID が空欄です。", "動画情報: ファイル が未選択です。"),
			details.lines().map(line -> line.substring(1)).collect(Collectors.toList()));
		// Nothing is sent: no login is asked, and the buttons are back on.
		onEventThread(() -> assertTrue(button(frame.getContentPane(), "アップロード").isEnabled()));
	}

	@Test
	public void checkInputNamesEachMissingOrBadField() throws Exception {
		Path base = base();
		Path video = Files.createFile(base.resolve("video.mp4"));
		MainFrame frame = start(base);
		onEventThread(() -> {
			frame.getDestinationPanel().setSite(DestinationPanel.Site.Other);
			frame.getAccountPanel().setMailAddress("user@example.com");
			frame.getVideoPanel().setTarget("video1");
			frame.getVideoPanel().setFile(base.resolve("missing.mp4").toString());
			// The site is Other but no location is set; the file path names a file that does not
			// exist, so it is reported as unreadable.
			assertEquals(List.of(NO_OTHER, "動画情報: ファイル が読み込めません。"), check(frame, MainFrame.Action.Upload));
			// Delete asks for no file.
			assertEquals(List.of(NO_OTHER), check(frame, MainFrame.Action.Delete));
			frame.getDestinationPanel().setSiteOtherLocation("http://127.0.0.1:1/");
			frame.getVideoPanel().setFile(video.toString());
			// Once the location is set and the file exists, no panel reports anything.
			assertEquals(List.of(), check(frame, MainFrame.Action.Upload));
		});
	}

	@Test
	public void loginRunsOnlyWithAPasswordAndClosingCancels() throws Exception {
		MainFrame frame = start(base());
		onEventThread(() -> {
			frame.getDestinationPanel().setSite(DestinationPanel.Site.Other);
			frame.getDestinationPanel().setSiteOtherLocation("http://127.0.0.1:1/");
			frame.getAccountPanel().setMailAddress("user@example.com");
			frame.getVideoPanel().setTarget("video1");
		});
		// Queued because the password dialog is modal.
		SwingUtilities.invokeLater(() -> frame.act(MainFrame.Action.Delete));
		PasswordDialog dialog = waitFor(PasswordDialog.class);
		onEventThread(() -> {
			String labels = find(dialog.getContentPane(), JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining("\n"));
			assertTrue(labels.contains("http://127.0.0.1:1/"));
			assertTrue(labels.contains("user@example.com"));
			JButton run = button(dialog.getContentPane(), "実行する");
			JPasswordField field = find(dialog.getContentPane(), JPasswordField.class).get(0);
			// The run button stays off while the field is empty and follows the field's content.
			assertFalse(run.isEnabled());
			field.setText("secret");
			assertTrue(run.isEnabled());
			field.setText("");
			assertFalse(run.isEnabled());
			field.setText("secret");
			// Dispatching the event runs the dialog's own closing handling, which cancels even
			// though the field holds a password.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			assertNull(dialog.getPassword());
		});
		// Cancelled: no session holds the buttons off.
		onEventThread(() -> assertTrue(button(frame.getContentPane(), "削除").isEnabled()));
	}
}

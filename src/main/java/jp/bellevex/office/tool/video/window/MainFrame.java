/*
 * Builds the main window and runs one upload or delete at a time. The constructor stacks the
 * destination, account and video panels, a button row and a log panel; panels register as Parts,
 * which check input and write settings, and as Modals, which are controls switched off during a
 * run. A button press goes through act: it disables the modals, lets each part update settings and
 * check input, saves, asks for a password, then starts the session chosen by the Action and
 * re-enables the controls when the session's callback fires. Log text reaches the log panel
 * through the Sink installed last.
 */
package jp.bellevex.office.tool.video.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import jp.bellevex.office.tool.video.GraphicalWriter;
import jp.bellevex.office.tool.video.Program;
import jp.bellevex.office.tool.video.process.DeleteSession;
import jp.bellevex.office.tool.video.process.Session;
import jp.bellevex.office.tool.video.process.UploadSession;

import org.apache.commons.configuration2.Configuration;

public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Implemented by input panels through addPart. For each part in registration order, act calls
	 * updateConfiguration and then checkInput. checkInput adds user-facing messages to errors
	 * instead of throwing.
	 */
	public static interface Part {
		public void updateConfiguration();
		public void checkInput(Action action, List<String> errors);
	}

	public static interface Modal {
		public void setEnabled(boolean value);
	}

	/**
	 * Each constant builds its Session from the panel values at the moment act calls it. Upload
	 * passes the chosen file path and the video ID; Delete passes only the video ID.
	 */
	public static enum Action {
		Upload {
			@Override
			public Session newSession(MainFrame owner, String password) {
				return new UploadSession(
					owner.getProgram(),
					owner.getDestinationPanel().getSiteLocation(),
					owner.getAccountPanel().getMailAddress(),
					password,
					owner.getVideoPanel().getPath(),
					owner.getVideoPanel().getTarget()
				);
			}
		},
		Delete {
			@Override
			public Session newSession(MainFrame owner, String password) {
				return new DeleteSession(
					owner.getProgram(),
					owner.getDestinationPanel().getSiteLocation(),
					owner.getAccountPanel().getMailAddress(),
					password,
					owner.getVideoPanel().getTarget()
				);
			}
		};
		public abstract Session newSession(MainFrame owner, String password);
	}

	private final Program program;
	private final Configuration configuration;
	/**
	 * Read once from mainFrame.debug.persistAll, default false. When true, the video fields and
	 * password are kept in the configuration, and the video fields are not cleared after a
	 * successful run.
	 */
	private final boolean debugPersistAll;
	private final List<Part> parts;
	private final List<Modal> modals;
	private DestinationPanel destinationPanel;
	private AccountPanel accountPanel;
	private VideoPanel videoPanel;
	private LogOutputPanel logOutputPanel;

	/**
	 * Connects the program's writer to this window. Written text goes to the log panel, and
	 * disposed() reports true once the frame has been closed.
	 */
	private final class Sink extends WindowAdapter implements GraphicalWriter.Sink {
		boolean disposed = false;
		private Sink() {
			addWindowListener(this);
		}
		@Override
		public boolean disposed() {
			// This read and the write in windowClosed lock the same Sink, so the flag set on the
			// event thread is seen by whichever thread calls disposed().
			synchronized (this) {
				return disposed;
			}
		}
		@Override
		public void write(String written) {
			getLogOutputPanel().write(written);
		}
		@Override
		public void windowClosed(WindowEvent event) {
			synchronized (this) {
				disposed = true;
			}
		}
	}

	public MainFrame(Program program) {
		super();
		this.program = program;
		this.configuration = this.program.getConfiguration().subset("mainFrame");
		this.debugPersistAll = this.configuration.getBoolean("debug.persistAll", false);
		// These lists must exist before the panels below are built, because panel constructors
		// call addPart and addModal.
		this.parts = new ArrayList<MainFrame.Part>();
		this.modals = new ArrayList<MainFrame.Modal>();
		setTitle("Example 会員システム 動画アップローダー");
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setMinimumSize(new Dimension(640, 480));
		new FrameBounsBinder(getConfiguration(), this);
		setLayout(new BorderLayout());
		JPanel column;
		{
			column = new JPanel();
			column.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
			// This order is the on-screen order and also the order act checks parts, so it fixes
			// the order of error messages.
			this.destinationPanel = new DestinationPanel(this);
			column.add(this.destinationPanel);
			this.accountPanel = new AccountPanel(this);
			column.add(this.accountPanel);
			this.videoPanel = new VideoPanel(this);
			column.add(this.videoPanel);
			column.add(new ControlLinePanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void build() {
					add(Box.createHorizontalGlue());
					JButton upload = new JButton("アップロード");
					add(upload);
					upload.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							act(Action.Upload);
						}
					});
					addModal(upload);
					JButton delete = new JButton("削除");
					add(delete);
					delete.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							act(Action.Delete);
						}
					});
					addModal(delete);
					add(Box.createHorizontalGlue());
				}
			});
			this.logOutputPanel = new LogOutputPanel();
			column.add(this.logOutputPanel);
		}
		add(column, BorderLayout.CENTER);
		setIconImage(new ImageIcon(getClass().getResource("IconImage.png")).getImage());
		// Installed last, after the log panel exists, because the Sink's write goes straight to
		// getLogOutputPanel().
		getProgram().getWriter().setSink(new Sink());
	}

	public Program getProgram() {
		return program;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public boolean isDebugPersistAll() {
		return debugPersistAll;
	}

	public void addPart(Part part) {
		this.parts.add(part);
	}

	public void addModal(final AbstractButton control) {
		this.modals.add(new Modal() {
			@Override
			public void setEnabled(boolean value) {
				control.setEnabled(value);
			}
		});
	}

	public void addModal(final JTextComponent control) {
		this.modals.add(new Modal() {
			@Override
			public void setEnabled(boolean value) {
				control.setEnabled(value);
			}
		});
	}

	public void setModalsEnabled(boolean value) {
		for (Modal modal : this.modals) {
			modal.setEnabled(value);
		}
	}

	public DestinationPanel getDestinationPanel() {
		return destinationPanel;
	}

	public AccountPanel getAccountPanel() {
		return accountPanel;
	}

	public VideoPanel getVideoPanel() {
		return videoPanel;
	}

	public LogOutputPanel getLogOutputPanel() {
		return logOutputPanel;
	}

	public void act(Action action) {
		// Controls stay disabled until an early return or the session callback turns them back on,
		// so a second run cannot start meanwhile.
		setModalsEnabled(false);
		// 入力確認
		List<String> errors = new ArrayList<String>();
		for (Part part : this.parts) {
			part.updateConfiguration();
			part.checkInput(action, errors);
		}
		// Saved before the error check, so settings the user entered persist even when the run is
		// refused.
		getProgram().save();
		if (!errors.isEmpty()) {
			StringBuilder details = new StringBuilder();
			for (String error : errors) {
				// Each error becomes one bullet line. For errors A and B, details reads '・A',
				// newline, '・B', newline.
				details.append('・').append(error).append(System.lineSeparator());
			}
			// The dialog is modal, so setVisible blocks until it is closed, and only then are the
			// controls re-enabled.
			new MessageDialog(this, "エラーが発生しました", "入力内容を確認してください。", details.toString()).setVisible(true);
			setModalsEnabled(true);
			return;
		}
		// アカウント確認
		{
			PasswordDialog dialog = new PasswordDialog(this, this.destinationPanel.format(), this.accountPanel.getMailAddress());
			dialog.setVisible(true);
			String password = dialog.getPassword();
			// Null means the window was closed without running. The close handler empties the
			// field, and TextInput.get turns empty text into null.
			if (password == null) {
				setModalsEnabled(true);
				return;
			}
			action.newSession(this, password).invoke(new Session.Callback() {
				@Override
				public void completed(final boolean success, final String message, final String details) {
					// invokeLater moves the beep, dialog and control changes onto the Swing event
					// thread, whichever thread calls completed.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							getToolkit().beep();
							new MessageDialog(MainFrame.this, success ? "処理が完了しました" : "エラーが発生しました", message, details).setVisible(true);
							setModalsEnabled(true);
							// After success the video ID and file are cleared for the next entry,
							// unless debug persistence keeps them.
							if (success && !isDebugPersistAll()) {
								getVideoPanel().setTarget(null);
								getVideoPanel().setFile(null);
							}
						}
					});
				}
			});
		}
	}
}

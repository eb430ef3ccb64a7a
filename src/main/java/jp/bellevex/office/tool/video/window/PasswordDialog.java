/*
 * Asks for the password before a run and shows the destination and mail address it will be used
 * with. The caller opens the dialog with setVisible(true), which blocks because the dialog is
 * modal, and then reads getPassword. The run button is enabled only while the field has text, and
 * pressing it just disposes the dialog. Closing the window clears the field first, so null from
 * getPassword means the user cancelled.
 */
package jp.bellevex.office.tool.video.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final MainFrame owner;
	private TextInput password;
	private JButton run;

	public PasswordDialog(MainFrame owner, String site, String mailAddress) {
		super(owner, true);
		this.owner = owner;
		setTitle("ログイン");
		// Closing is handled by the listener below, so the password can be cleared before the
		// dialog is disposed.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setMinimumSize(new Dimension(480, 320));
		// Uses the same 80-pixel inset from the owner as MessageDialog.
		setBounds(owner.getX() + 80, owner.getY() + 80, owner.getWidth() - 160, owner.getHeight() - 160);
		setLayout(new BorderLayout());
		JPanel column;
		{
			column = new JPanel();
			column.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
			final LabelGroup labels = new LabelGroup();
			column.add(new ControlLinePanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void build() {
					JLabel label = new JLabel("アップロード先:");
					label.setHorizontalAlignment(JLabel.RIGHT);
					add(label);
					labels.add(label);
					add(Box.createRigidArea(new Dimension(4, 4)));
					add(new JLabel(site));
					add(Box.createHorizontalGlue());
				}
			});
			column.add(new ControlLinePanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void build() {
					JLabel label = new JLabel("メールアドレス:");
					label.setHorizontalAlignment(JLabel.RIGHT);
					add(label);
					labels.add(label);
					add(Box.createRigidArea(new Dimension(4, 4)));
					add(new JLabel(mailAddress));
					add(Box.createHorizontalGlue());
				}
			});
			column.add(new ControlLinePanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void build() {
					JLabel label = new JLabel("パスワード:");
					label.setHorizontalAlignment(JLabel.RIGHT);
					add(label);
					labels.add(label);
					add(Box.createRigidArea(new Dimension(4, 4)));
					final JPasswordField field = new JPasswordField();
					add(field);
					// run is assigned in the button row built further down. These callbacks fire
					// only on later edits, including the text set by bind, and by then run is set.
					field.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void insertUpdate(DocumentEvent event) {
							run.setEnabled(field.getDocument().getLength() > 0);
						}
						@Override
						public void removeUpdate(DocumentEvent event) {
							run.setEnabled(field.getDocument().getLength() > 0);
						}
						// Attribute changes do not alter the length, so the button state needs no
						// update here.
						@Override
						public void changedUpdate(DocumentEvent event) {
						}
					});
					password = new TextInput(field);
				}
			});
			column.add(Box.createVerticalGlue());
			column.add(new ControlLinePanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void build() {
					add(Box.createHorizontalGlue());
					setAlignmentX(CENTER_ALIGNMENT);
					run = new JButton("実行する");
					// Starts disabled. The document listener enables it once the field holds at
					// least one character.
					run.setEnabled(false);
					add(run);
					run.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							// Only closes the dialog; the typed text stays in the field for
							// getPassword.
							dispose();
						}
					});
					add(Box.createHorizontalGlue());
				}
			});
		}
		add(column, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				password.set(null);
				dispose();
			}
		});
		// With debug persistence the field is filled from mainFrame.account.password. That text
		// fires insertUpdate, which enables the run button.
		if (this.owner.isDebugPersistAll()) {
			this.password.bind(this.owner.getConfiguration(), "account.password");
		}
		setIconImage(this.owner.getIconImage());
	}

	/**
	 * Returns null for an empty field. After the close handler has run, that null is the cancel
	 * signal.
	 */
	public String getPassword() {
		return password.get();
	}
}

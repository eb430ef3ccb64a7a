/*
 * Shows a modal result or error message over the main window: a message line, an optional
 * scrolling details box and a close button that disposes the dialog. Because the dialog is modal,
 * setVisible(true) returns only after the user closes it.
 */
package jp.bellevex.office.tool.video.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

public class MessageDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final MainFrame owner;

	public MessageDialog(final MainFrame owner, String title, final String message, final String details) {
		super(owner, true);
		this.owner = owner;
		setTitle(title);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(480, 320));
		// Insets the dialog 80 pixels on each side of the owner. The owner's 640x480 minimum gives
		// 480x320, the same as this dialog's minimum. An 800x600 owner at (100,100) gives 640x440
		// at (180,180).
		setBounds(owner.getX() + 80, owner.getY() + 80, owner.getWidth() - 160, owner.getHeight() - 160);
		setLayout(new BorderLayout());
		JPanel column;
		{
			column = new JPanel();
			column.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
			column.add(new ControlLinePanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void build() {
					add(new JLabel(message));
					add(Box.createHorizontalGlue());
				}
			});
			// Without details, glue takes the spare height and keeps the close button at the
			// bottom.
			if (details == null) {
				column.add(Box.createVerticalGlue());
			} else {
				// FILL lets the details box grow with the dialog. The read-only text wraps its
				// lines and scrolls only vertically.
				column.add(new TitledBorderPanel(PanelVerticalStyle.FILL, "詳細") {
					private static final long serialVersionUID = 1L;
					@Override
					public void build() {
						add(new ControlLinePanel(PanelVerticalStyle.FILL){
							private static final long serialVersionUID = 1L;
							@Override
							public void build() {
								JTextArea area = new JTextArea();
								area.setEditable(false);
								area.setLineWrap(true);
								area.setText(details);
								add(new JScrollPane(area, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
							}
						});
					}
				});
			}
			column.add(new ControlLinePanel() {
				private static final long serialVersionUID = 1L;
				@Override
				public void build() {
					add(Box.createHorizontalGlue());
					setAlignmentX(CENTER_ALIGNMENT);
					JButton ok = new JButton("閉じる");
					add(ok);
					ok.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							dispose();
						}
					});
					add(Box.createHorizontalGlue());
				}
			});
		}
		add(column, BorderLayout.CENTER);
		setIconImage(this.owner.getIconImage());
	}

	/**
	 * Used for messages that have no details.
	 */
	public MessageDialog(final MainFrame owner, String title, final String message) {
		this(owner, title, message, null);
	}
}

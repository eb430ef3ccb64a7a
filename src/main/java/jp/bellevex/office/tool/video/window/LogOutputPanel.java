/*
 * Read-only, line-wrapped text area in a vertically scrolling pane, with FILL style on both the
 * titled panel and its row so the area takes the free vertical space. write appends a message and
 * then moves the vertical scroll bar to its maximum so the newest text is shown.
 */
package jp.bellevex.office.tool.video.window;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogOutputPanel extends TitledBorderPanel {
	private static final long serialVersionUID = 1L;
	private JTextArea textArea;
	private JScrollPane scroll;

	public LogOutputPanel() {
		super(PanelVerticalStyle.FILL, "\u30ed\u30b0\u51fa\u529b");
	}

	@Override
	public void build() {
		add(new ControlLinePanel(PanelVerticalStyle.FILL) {
			private static final long serialVersionUID = 1L;

			@Override
			public void build() {
				LogOutputPanel.this.textArea = new JTextArea();
				textArea.setEditable(false);
				textArea.setLineWrap(true);
				// The vertical bar is always shown and the horizontal one never, which relies on
				// line wrapping to fit long lines.
				LogOutputPanel.this.scroll = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				add(scroll);
			}
		});
	}

	public void write(String message) {
		textArea.append(message);
		scroll.invalidate();
		scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getMaximum());
	}
}

/*
 * Base for one padded horizontal row of controls. The constructor sets a 4-pixel empty border and
 * an X-axis BoxLayout, calls the subclass's build, then applies the vertical style. build runs
 * during this constructor, before any field of the subclass is initialised, so the anonymous rows
 * elsewhere store their controls in the enclosing panel's fields.
 */
package jp.bellevex.office.tool.video.window;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public abstract class ControlLinePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public ControlLinePanel(PanelVerticalStyle vertical) {
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		build();

		vertical.visit(this);
	}

	public ControlLinePanel() {
		this(PanelVerticalStyle.MINIMUM);
	}

	public abstract void build();
}

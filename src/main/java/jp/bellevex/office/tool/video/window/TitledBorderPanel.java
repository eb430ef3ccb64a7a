/*
 * Base class for bordered panels that stack their children vertically; subclasses add the children
 * in build().
 */
package jp.bellevex.office.tool.video.window;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public abstract class TitledBorderPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public abstract void build();

	public TitledBorderPanel(PanelVerticalStyle vertical, String title) {
		super();
		setBorder(BorderFactory.createTitledBorder(title));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// build() runs inside this constructor, before any subclass constructor body or field
		// initializer. It also runs before visit, which MINIMUM needs because it reads the
		// children's minimum height.
		build();
		vertical.visit(this);
	}

	public TitledBorderPanel(String title) {
		this(PanelVerticalStyle.MINIMUM, title);
	}
}

/*
 * Decides whether a panel may grow taller than its contents in a vertical BoxLayout.
 * TitledBorderPanel applies it after adding the panel's children.
 */
package jp.bellevex.office.tool.video.window;

import java.awt.Dimension;

import javax.swing.JPanel;

public enum PanelVerticalStyle {
	MINIMUM {
		@Override
		public void visit(JPanel panel) {
			// Caps the height at the current minimum height, so the children must already be
			// added. Short.MAX_VALUE leaves the width free to stretch.
			panel.setMaximumSize(new Dimension(Short.MAX_VALUE, panel.getMinimumSize().height));
		}
	},
	FILL {
		@Override
		public void visit(JPanel panel) {
		}
	};
	public abstract void visit(JPanel panel);
}

package jp.bellevex.office.tool.video.window;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Gives every label in the group the widest minimum width among them, so the controls after the
 * labels line up. Each add or remove recomputes it: minimum widths 60 and 90 give both labels a
 * preferred width of 90, each keeping its own minimum height.
 */
public class LabelGroup {
	private final List<JLabel> components = new ArrayList<>();

	public LabelGroup() {
	}

	protected void update() {
		int width = 0;
		for (JLabel component: components) {
			width = Integer.max(width, component.getMinimumSize().width);
		}
		for (JLabel component: components) {
			component.setPreferredSize(new Dimension(width, component.getMinimumSize().height));
		}
	}

	public void add(JLabel component) {
		components.add(component);
		update();
	}

	public void remove(JLabel component) {
		components.remove(component);
		update();
	}
}

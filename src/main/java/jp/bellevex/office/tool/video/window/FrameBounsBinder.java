/*
 * Restores a frame's position and size from the configuration keys left, top, width and height,
 * and writes the current values back to them when the window is closing. The constructor must run
 * on the Swing event thread, otherwise it throws IllegalStateException. getInt is called without
 * defaults, so each key must exist. windowClosing only updates the configuration object; saving it
 * is left to the caller.
 */
package jp.bellevex.office.tool.video.window;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.configuration2.Configuration;

public class FrameBounsBinder extends WindowAdapter {
	private final Configuration configuration;
	private final JFrame frame;

	public FrameBounsBinder(Configuration configuration, JFrame frame) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException();
		}
		this.configuration = configuration;
		this.frame = frame;
		frame.setBounds(
			configuration.getInt("left"),
			configuration.getInt("top"),
			configuration.getInt("width"),
			configuration.getInt("height"));
		frame.addWindowListener(this);
	}

	@Override
	public void windowClosing(WindowEvent event) {
		configuration.setProperty("left", frame.getX());
		configuration.setProperty("top", frame.getY());
		configuration.setProperty("width", frame.getWidth());
		configuration.setProperty("height", frame.getHeight());
	}
}

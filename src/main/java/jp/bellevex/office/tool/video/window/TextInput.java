/*
 * Wraps a text component so that empty text reads as null and null writes as empty text. It can
 * optionally load from and store to a configuration key.
 */
package jp.bellevex.office.tool.video.window;

import javax.swing.text.JTextComponent;

import org.apache.commons.configuration2.Configuration;

public class TextInput {
	private final JTextComponent component;
	private Configuration configuration;
	private String key;

	public TextInput(JTextComponent component, Configuration configuration, String key) {
		this.component = component;
	}

	public TextInput(JTextComponent component) {
		this(component, null, null);
	}

	public JTextComponent getComponent() {
		return component;
	}

	public String get() {
		String value = this.component.getText();
		if (value == null) {
			return null;
		}
		return value.isEmpty() ? null : value;
	}

	public void set(String value) {
		this.component.setText(value == null ? "" : value);
	}

	/**
	 * A missing key yields null, which clears the field.
	 */
	public void bind(Configuration configuration, String key) {
		this.configuration = configuration;
		this.key = key;
		set(this.configuration.getString(this.key, null));
	}

	/**
	 * Stores null when the field is empty. bind must have run first to set configuration and key.
	 */
	public void save() {
		this.configuration.setProperty(this.key, get());
	}
}

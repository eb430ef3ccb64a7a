/*
 * Treats a group of radio buttons as one enum-valued input, with each button tied to one constant.
 * It can read its initial selection from a configuration key and write the selection back.
 */
package jp.bellevex.office.tool.video.window;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.apache.commons.configuration2.Configuration;

public class RadioButtonInput<ValueType extends Enum<ValueType>> {
	private final ButtonGroup group;
	private final Map<ValueType, JRadioButton> components;
	/**
	 * Maps each added constant's name() back to the constant, so bind can turn a stored string
	 * into a value.
	 */
	private final Map<String, ValueType> resolver;
	private Configuration configuration;
	private String key;

	public RadioButtonInput() {
		this.group = new ButtonGroup();
		this.components = new HashMap<ValueType, JRadioButton>();
		this.resolver = new HashMap<String, ValueType>();
	}

	public void add(ValueType value, JRadioButton component) {
		this.group.add(component);
		this.components.put(value, component);
		this.resolver.put(value.name(), value);
	}

	public JRadioButton getComponent(ValueType value) {
		return this.components.get(value);
	}

	/**
	 * Returns the constant whose button is selected, or null when none is selected.
	 */
	public ValueType get() {
		for (ValueType value : this.components.keySet()) {
			if (this.components.get(value).isSelected()) {
				return value;
			}
		}
		return null;
	}

	public void set(ValueType selected) {
		for (ValueType value : this.components.keySet()) {
			this.components.get(value).setSelected(value == selected);
		}
	}

	/**
	 * A missing key, or a name that no added constant has, leaves the current selection as it is.
	 */
	public void bind(Configuration configuration, String key) {
		this.configuration = configuration;
		this.key = key;
		String name = this.configuration.getString(this.key, null);
		if (name == null) {
			return;
		}
		ValueType value = this.resolver.get(name);
		if (value == null) {
			return;
		}
		set(value);
	}

	/**
	 * Needs bind to have run first, since configuration and key are only set there.
	 */
	public void save() {
		this.configuration.setProperty(this.key, get());
	}
}

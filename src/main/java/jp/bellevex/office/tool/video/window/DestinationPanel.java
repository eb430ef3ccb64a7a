/*
 * Panel for choosing the upload destination: radio buttons for two fixed sites and one other, plus
 * a text field for the other site's address. Both are bound to the destination subset of the
 * frame's configuration, under site and site.other.location. getSiteLocation and format turn the
 * selection into an address or a display label, and checkInput reports a missing selection or a
 * missing address for the other site.
 */
package jp.bellevex.office.tool.video.window;

import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.configuration2.Configuration;

public class DestinationPanel extends TitledBorderPanel implements MainFrame.Part {
	private static final long serialVersionUID = 1L;

	/**
	 * A null location means the address comes from the text field passed in, not from the
	 * constant.
	 */
	public static enum Site {
		Production("https://video.production.example/") {
			@Override
			public String format(TextInput other) {
				return "\u672c\u756a\u74b0\u5883";
			}
		},
		Staging("https://video.staging.example/") {
			@Override
			public String format(TextInput other) {
				return "\u30c6\u30b9\u30c8\u74b0\u5883";
			}
		},
		Other(null) {
			@Override
			public String format(TextInput other) {
				return String.format("\u305d\u306e\u4ed6(%s)", other.get());
			}
		};

		private final String location;

		private Site(String location) {
			this.location = location;
		}

		public String getLocation(TextInput other) {
			// Example: Production returns its fixed address whatever the field holds; Other
			// returns the field's value, which may be null.
			return (location == null ? other.get() : location);
		}

		public abstract String format(TextInput other);
	}

	private final MainFrame owner;
	private final Configuration configuration;
	private RadioButtonInput<Site> sites;
	private TextInput siteOtherLocation;

	public DestinationPanel(MainFrame owner) {
		super("\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5148");
		this.owner = owner;
		this.configuration = this.owner.getConfiguration().subset("destination");
		// bind is called on fields that build assigns, so build must have run before these lines.
		this.sites.bind(this.configuration, "site");
		this.siteOtherLocation.bind(this.configuration, "site.other.location");
		this.owner.addPart(this);
	}

	@Override
	public void build() {
		add(new ControlLinePanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void build() {
				sites = new RadioButtonInput<>();
				JRadioButton control = new JRadioButton("\u672c\u756a\u74b0\u5883");
				add(control);
				sites.add(Site.Production, control);
				control = new JRadioButton("\u30c6\u30b9\u30c8\u74b0\u5883");
				add(control);
				sites.add(Site.Staging, control);
				control = new JRadioButton("\u305d\u306e\u4ed6");
				add(control);
				sites.add(Site.Other, control);
				JTextField otherControl = new JTextField();
				add(otherControl);
				siteOtherLocation = new TextInput(otherControl);
			}
		});
	}

	public Site getSite() {
		return sites.get();
	}

	public void setSite(Site value) {
		sites.set(value);
	}

	public String getSiteOtherLocation() {
		return siteOtherLocation.get();
	}

	public void setSiteOtherLocation(String value) {
		siteOtherLocation.set(value);
	}

	public String getSiteLocation() {
		Site site = getSite();
		// Returns null when no button is selected, or when Other is selected and its text field
		// gives null.
		return (site == null ? null : site.getLocation(siteOtherLocation));
	}

	public String format() {
		Site site = getSite();
		return (site == null ? null : site.format(siteOtherLocation));
	}

	@Override
	public void updateConfiguration() {
		sites.save();
		siteOtherLocation.save();
	}

	@Override
	public void checkInput(MainFrame.Action action, List<String> errors) {
		Site site = getSite();
		if (site == null) {
			errors.add("\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5148 \u304c\u672a\u9078\u629e\u3067\u3059\u3002");
		} else if (getSiteLocation() == null) {
			errors.add("\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5148: \u305d\u306e\u4ed6 \u304c\u7a7a\u6b04\u3067\u3059\u3002");
		}
	}
}

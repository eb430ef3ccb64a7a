/*
 * Panel with one labelled text field for the account mail address, stored under the key
 * mailAddress in the account subset of the frame's configuration. build creates the field and
 * assigns it to mailAddress; the constructor binds that field, so it must already be set by then.
 * The panel adds itself to the owner as a part, so updateConfiguration writes the value back and
 * checkInput reports an address that is null.
 */
package jp.bellevex.office.tool.video.window;

import java.awt.Dimension;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.configuration2.Configuration;

public class AccountPanel extends TitledBorderPanel implements MainFrame.Part {
	private static final long serialVersionUID = 1L;
	private final MainFrame owner;
	private final Configuration configuration;
	private TextInput mailAddress;

	public AccountPanel(MainFrame owner) {
		super("\u30a2\u30ab\u30a6\u30f3\u30c8\u60c5\u5831");
		this.owner = owner;
		this.configuration = this.owner.getConfiguration().subset("account");
		this.mailAddress.bind(this.configuration, "mailAddress");
		this.owner.addPart(this);
	}

	@Override
	public void build() {
		// Keeps the labels of all rows the same width; this panel has only one.
		LabelGroup labels = new LabelGroup();
		add(new ControlLinePanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void build() {
				JLabel label = new JLabel();
				label.setText("\u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9:");
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				add(label);
				labels.add(label);
				// A fixed 4 by 4 gap between the label and the text field.
				add(Box.createRigidArea(new Dimension(4, 4)));
				JTextField control = new JTextField();
				add(control);
				AccountPanel.this.mailAddress = new TextInput(control);
			}
		});
	}

	public String getMailAddress() {
		return mailAddress.get();
	}

	public void setMailAddress(String value) {
		mailAddress.set(value);
	}

	@Override
	public void updateConfiguration() {
		mailAddress.save();
	}

	@Override
	public void checkInput(MainFrame.Action action, List<String> errors) {
		if (getMailAddress() == null) {
			errors.add("\u30a2\u30ab\u30a6\u30f3\u30c8\u60c5\u5831: \u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9 \u304c\u7a7a\u6b04\u3067\u3059\u3002");
		}
	}
}

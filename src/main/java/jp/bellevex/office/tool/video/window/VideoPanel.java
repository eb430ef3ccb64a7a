/*
 * Collects the video ID and, for uploads, a video file picked through a file dialog, and takes
 * part in MainFrame's act cycle as a Part. On each run, updateConfiguration stores the last
 * chooser directory under mainFrame.video.location, plus the ID and file when debug persistence is
 * on. checkInput reports a blank ID and, for uploads, a missing or unreadable file. MainFrame's
 * Action reads getTarget and getPath to build the session.
 */
package jp.bellevex.office.tool.video.window;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.configuration2.Configuration;

public class VideoPanel extends TitledBorderPanel implements MainFrame.Part {
	private static final long serialVersionUID = 1L;

	private final MainFrame owner;
	private final Configuration configuration;
	/**
	 * target, file and choose are set during build(), which runs from the TitledBorderPanel
	 * constructor. Giving them initializers would reset them to null afterwards.
	 */
	private TextInput target;
	private TextInput file;
	private JButton choose;
	/**
	 * The last directory the chooser showed, kept between runs through the configuration. Null
	 * lets JFileChooser start in its default directory.
	 */
	private String location;

	public VideoPanel(MainFrame owner) {
		super(PanelVerticalStyle.MINIMUM, "動画情報");
		this.owner = owner;
		this.configuration = this.owner.getConfiguration().subset("video");
		this.location = this.configuration.getString("location", null);
		// super() has already run build(), so these fields exist and can be filled from
		// mainFrame.video.target and mainFrame.video.file.
		if (this.owner.isDebugPersistAll()) {
			this.target.bind(this.configuration, "target");
			this.file.bind(this.configuration, "file");
		}
		this.owner.addPart(this);
		// The file field is read-only, so only the ID field and the choose button are disabled
		// during a run.
		this.owner.addModal(this.target.getComponent());
		this.owner.addModal(this.choose);
	}

	@Override
	public void build() {
		final LabelGroup labels = new LabelGroup();
		add(new ControlLinePanel() {
			private static final long serialVersionUID = 1L;
			@Override
			public void build() {
				JLabel label = new JLabel();
				label.setText("動画ID:");
				label.setHorizontalAlignment(JLabel.RIGHT);
				add(label);
				labels.add(label);
				add(Box.createRigidArea(new Dimension(4, 4)));
				JTextField field = new JTextField();
				add(field);
				VideoPanel.this.target = new TextInput(field);
			}
		});
		add(new ControlLinePanel() {
			private static final long serialVersionUID = 1L;
			@Override
			public void build() {
				JLabel label = new JLabel();
				label.setText("ファイル:");
				label.setHorizontalAlignment(JLabel.RIGHT);
				add(label);
				labels.add(label);
				add(Box.createRigidArea(new Dimension(4, 4)));
				JTextField field = new JTextField();
				// Read-only, so the path changes only through actChoose or setFile.
				field.setEditable(false);
				add(field);
				VideoPanel.this.file = new TextInput(field);
				add(Box.createRigidArea(new Dimension(4, 4)));
				VideoPanel.this.choose = new JButton("選択");
				add(choose);
				choose.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						actChoose();
					}
				});
			}
		});
	}

	public String getTarget() {
		return this.target.get();
	}

	public void setTarget(String value) {
		this.target.set(value);
	}

	public String getFile() {
		return this.file.get();
	}

	public void setFile(String value) {
		this.file.set(value);
	}

	/**
	 * A selected path such as /videos/a.mp4 becomes a Path; an empty field gives null.
	 */
	public Path getPath() {
		String value = getFile();
		if (value == null) {
			return null;
		}
		return value.isEmpty() ? null : Paths.get(value);
	}

	public void actChoose() {
		// Disabled while the chooser is open and re-enabled after it returns.
		this.choose.setEnabled(false);
		JFileChooser chooser = new JFileChooser(location);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("MPEG-4(.mp4)", "mp4"));
		chooser.setAcceptAllFileFilterUsed(true);
		int result = chooser.showOpenDialog(this.owner);
		if (result == JFileChooser.APPROVE_OPTION) {
			setFile(chooser.getSelectedFile().getAbsolutePath());
		}
		// Cancelling still remembers the directory the user browsed to; only an error result
		// leaves location unchanged.
		if (result != JFileChooser.ERROR_OPTION) {
			this.location = chooser.getCurrentDirectory().getAbsolutePath();
		}
		this.choose.setEnabled(true);
	}

	@Override
	public void updateConfiguration() {
		// Written on every run, even when the input check fails, because act saves the
		// configuration regardless.
		this.configuration.setProperty("location", this.location);
		if (this.owner.isDebugPersistAll()) {
			this.target.save();
			this.file.save();
		}
	}

	@Override
	public void checkInput(MainFrame.Action action, List<String> errors) {
		// Both actions need an ID. Only uploads need a file, and it must be a readable regular
		// file, not a directory.
		if (getTarget() == null) {
			errors.add("動画情報: 動画ID が空欄です。");
		}
		if (action == MainFrame.Action.Upload) {
			Path path = getPath();
			if (path == null) {
				errors.add("動画情報: ファイル が未選択です。");
			} else {
				if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
					errors.add("動画情報: ファイル が読み込めません。");
				}
			}
		}
	}
}

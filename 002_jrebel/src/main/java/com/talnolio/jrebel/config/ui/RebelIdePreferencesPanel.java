/*
 * A preferences page that edits two stores: a RebelIdePreferences object taken from the
 * traversable context's property storage (JRebel jar path, embedded-JRebel flag, debugger support)
 * and the shared default JRebelConfiguration (log file, performance and console logging, log
 * level). The constructor builds every control once. onEntry copies the stored values into the
 * controls, and onExit writes the control values back. Listeners keep the jar path inputs in step
 * with the embedded checkbox and fill path fields from a file chooser. A link in the page opens
 * the activation panel in a dialog.
 */
package com.talnolio.jrebel.config.ui;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TDialogLauncher;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;
import oracle.javatools.util.SwingUtils;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

@RegisteredByExtension("com.talnolio.jrebel")
final class RebelIdePreferencesPanel extends DefaultTraversablePanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Jar path text, 44 columns wide. It is made read-only while the embedded checkbox is
	 * selected, and onExit saves it trimmed.
	 */
	private final JTextField jrebelJarPath = new JTextField(44);
	/**
	 * Selecting or clearing this box re-runs enableOrDisableInputs through
	 * UseEmbeddedJRebelActionListener.
	 */
	private final JCheckBox useEmbeddedCheckbox = new JCheckBox(getMsg("ide.prefs.use.embedded.jrebel"));
	private final JButton jrebelJarBrowseButton = new JButton(getMsg("general.browse"));

	private final JCheckBox consoleLogBox = new JCheckBox(getMsg("ide.prefs.log.console"));
	private final JCheckBox performanceLogBox = new JCheckBox(getMsg("ide.prefs.log.performance"));
	/**
	 * These three buttons share one ButtonGroup built in addLoggingOptions, so only one can be
	 * selected at a time. onExit maps Trace and Off directly and treats any other state as INFO.
	 */
	private final JRadioButton offButton = new JRadioButton(getMsg("ide.prefs.log.level.off"));
	private final JRadioButton infoButton = new JRadioButton(getMsg("ide.prefs.log.level.info"));
	private final JRadioButton traceButton = new JRadioButton(getMsg("ide.prefs.log.level.trace"));
	/**
	 * Log file path. If it is left blank on exit, the configuration reverts to
	 * JRebelConfiguration.getDefaultLogFile().
	 */
	private final JTextField logFilePath = new JTextField(44);
	private final JButton logFileBrowseButton = new JButton(getMsg("general.browse"));

	private final JCheckBox enableDebuggerCheckbox = new JCheckBox(getMsg("ide.prefs.debugger.enable"));

	/**
	 * Constructor.
	 */
	public RebelIdePreferencesPanel() {
		// Controls are built here only once. They hold no values until onEntry fills them.
		layoutControls();
	}

	/**
	 * Layout all the controls.
	 */
	private void layoutControls() {
		// Each add call appends a section below the previous one, so the call order below fixes
		// the on-screen order from header to link.
		FieldLayoutBuilder builder = new FieldLayoutBuilder(this);

		addHeader(builder);

		addJrebelJarPathOptions(builder);
		addLoggingOptions(builder);
		addDebuggerOptions(builder);
		addJrebelConfigCenterLink(builder);

		builder.addVerticalSpring();
	}

	private void addDebuggerOptions(FieldLayoutBuilder builder) {
		JPanel debuggerOptionsPanel = new JPanel(new BorderLayout());
		TitledBorder debuggerOptionsBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.debugger.border"));
		debuggerOptionsPanel.setBorder(debuggerOptionsBorder);
		debuggerOptionsPanel.add(this.enableDebuggerCheckbox);
		builder.addVerticalField("", debuggerOptionsPanel);
	}

	private void addJrebelConfigCenterLink(FieldLayoutBuilder builder) {
		String html = getMsg("ide.prefs.config.center.link");
		// The link markup comes from the message bundle, and clicks on it are handled by
		// OpenConfigCenterHyperlinkListener.
		JEditorPane details = new JEditorPane("text/html", html);
		details.setEditable(false);
		// A non-opaque, non-editable pane lets the panel background show through, so the HTML
		// reads like a label rather than an input.
		details.setOpaque(false);
		details.setFont(this.jrebelJarPath.getFont());
		details.addHyperlinkListener(new OpenConfigCenterHyperlinkListener());
		builder.addVerticalField("", details);
	}

	private void addLoggingOptions(FieldLayoutBuilder builder) {
		JLabel loggingLevelLabel = new JLabel(getMsg("ide.prefs.log.level"));

		JPanel consoleLogPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		consoleLogPanel.add(consoleLogBox);

		JPanel performanceLogPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		performanceLogPanel.add(performanceLogBox);

		JPanel radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		ButtonGroup buttonGroup = new ButtonGroup();
		radioButtonPanel.setPreferredSize(new Dimension(10, 10));
		radioButtonPanel.add(offButton);
		buttonGroup.add(offButton);

		radioButtonPanel.add(infoButton);
		buttonGroup.add(infoButton);

		radioButtonPanel.add(traceButton);
		buttonGroup.add(traceButton);

		JPanel logPanel = new JPanel(new BorderLayout());
		TitledBorder logBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.log.border"));
		logPanel.setBorder(logBorder);

		JPanel logLevelPanel = new JPanel();
		logPanel.add(logLevelPanel, BorderLayout.NORTH);

		// The level label sits in its own column to the left, and the radio row, performance box
		// and console box are stacked in a second column. The label is baseline-aligned with the
		// radio row only.
		GroupLayout layout = new GroupLayout(logLevelPanel);
		logLevelPanel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(layout.createSequentialGroup()
			.addComponent(loggingLevelLabel)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(radioButtonPanel)
				.addComponent(performanceLogPanel)
				.addComponent(consoleLogPanel))
		);
		layout.setVerticalGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(loggingLevelLabel)
				.addComponent(radioButtonPanel))
			.addComponent(performanceLogPanel)
			.addComponent(consoleLogPanel)
		);
		
		// Label on the west and field on the east of a BorderLayout, matching the jar path row
		// built in addJrebelJarPathOptions.
		JPanel pathPanel = new JPanel(new BorderLayout());
		pathPanel.add(new JLabel(getMsg("ide.prefs.log.file.path")), BorderLayout.WEST);
		pathPanel.add(this.logFilePath, BorderLayout.EAST);
		
		logPanel.add(pathPanel, BorderLayout.CENTER);

		JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The listener is registered here and layoutControls runs only from the constructor, so
		// each browse button gets exactly one listener.
		this.logFileBrowseButton.addActionListener(new LogFilePathActionListener());
		browsePanel.add(this.logFileBrowseButton);
		logPanel.add(browsePanel, BorderLayout.SOUTH);

		builder.addVerticalField("", logPanel);
	}

	private void addJrebelJarPathOptions(FieldLayoutBuilder builder) {
		jrebelJarPath.setMargin(new Insets(0, 2, 0, 2));
		jrebelJarPath.setHorizontalAlignment(JTextField.LEFT);

		JPanel jarPathPanel = new JPanel(new BorderLayout());
		TitledBorder jarPathBorder = BorderFactory.createTitledBorder(getMsg("ide.prefs.jar.path.border"));
		jarPathPanel.setBorder(jarPathBorder);

		// Registered before the panel is shown, so user toggles update the jar inputs immediately.
		this.useEmbeddedCheckbox.addActionListener(new UseEmbeddedJRebelActionListener());

		JPanel useEmbeddedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		useEmbeddedPanel.add(this.useEmbeddedCheckbox);
		jarPathPanel.add(useEmbeddedPanel, BorderLayout.NORTH);

		JPanel pathPanel = new JPanel(new BorderLayout());
		pathPanel.add(new JLabel(getMsg("ide.prefs.jar.path")), BorderLayout.WEST);
		pathPanel.add(this.jrebelJarPath, BorderLayout.EAST);

		jarPathPanel.add(pathPanel, BorderLayout.CENTER);

		JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jrebelJarBrowseButton.addActionListener(new JRebelJarPathActionListener());
		browsePanel.add(this.jrebelJarBrowseButton);
		jarPathPanel.add(browsePanel, BorderLayout.SOUTH);

		builder.addVerticalField("", jarPathPanel);
	}

	private void addHeader(FieldLayoutBuilder builder) {
		JPanel headerPanel = new JPanel(new GridLayout(1, 1));
		JLabel header = new JLabel();
		header.setText(getMsg("ide.prefs.header"));
		headerPanel.add(header);
		builder.addVerticalField("", headerPanel);
	}

	/**
	 * Enables/disables the JRebel Jar base path based on the
	 * 'Use the embedded JRebel Version' checkbox being selected/not selected
	 */
	private void enableOrDisableInputs() {
		// Only editability changes here: the jar path text is kept while embedded is selected, and
		// onExit still saves it.
		if (this.useEmbeddedCheckbox.isSelected()) {
			jrebelJarPath.setEditable(false);
			jrebelJarBrowseButton.setEnabled(false);
		} else {
			jrebelJarPath.setEditable(true);
			jrebelJarBrowseButton.setEnabled(true);
		}
	}

	/**
	 * Copy data from the model to the view.
	 */
	public void onEntry(TraversableContext context) {
		// The model is fetched from the context's storage on every entry. The JRebel values come
		// from the process-wide default configuration.
		RebelIdePreferences data = getRebelProperties(context);
		JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
		
		jrebelJarPath.setText(data.getJrebelJarPath());
		useEmbeddedCheckbox.setSelected(data.isUseEmbeddedJrebel());
		enableDebuggerCheckbox.setSelected(data.isEnableDebuggerSupport());

		// File, performance and console values use getValueOrDefault, so a setting that was never
		// saved still shows its default.
		logFilePath.setText(rebelConf.logFile().getValueOrDefault().getAbsolutePath());
		performanceLogBox.setSelected(rebelConf.performanceLogging().getValueOrDefault());
		consoleLogBox.setSelected(rebelConf.consoleLogging().getValueOrDefault());
		// The level uses getValue, so any value other than TRACE or OFF, null included, selects
		// Info.
		LogLevel logLevel = rebelConf.logLevel().getValue();
		if (logLevel == LogLevel.TRACE) {
			traceButton.setSelected(true);
		} else if (logLevel == LogLevel.OFF) {
			offButton.setSelected(true);
		} else {
			infoButton.setSelected(true);
		}

		// Needed because setSelected on the checkbox above does not fire an ActionEvent, so the
		// listener would not update the jar inputs by itself.
		enableOrDisableInputs();
	}

	/**
	 * Copy data from the view to the model.
	 */
	public void onExit(TraversableContext context) {
		RebelIdePreferences data = getRebelProperties(context);
		JRebelConfiguration rebelConf = JRebelConfiguration.getDefault();
		// Surrounding spaces are stripped, so " /opt/jrebel.jar " is stored as "/opt/jrebel.jar".
		data.setJrebelJarPath(this.jrebelJarPath.getText().trim());
		data.setUseEmbeddedJrebel(this.useEmbeddedCheckbox.isSelected());
		data.setEnableDebuggerSupport(this.enableDebuggerCheckbox.isSelected());
		
		String path = this.logFilePath.getText();
		// Empty or whitespace-only text, for example "   ", stores the default log file. Any other
		// text is turned into a File from the untrimmed field text.
		if (path == null || path.trim().length() == 0) {
			rebelConf.logFile().setValue(JRebelConfiguration.getDefaultLogFile());
		} else {
			rebelConf.logFile().setValue(new File(this.logFilePath.getText()));
		}
		rebelConf.performanceLogging().setValue(this.performanceLogBox.isSelected());
		rebelConf.consoleLogging().setValue(this.consoleLogBox.isSelected());
		// Trace wins, then Off. If neither is selected, for example Info is selected, INFO is
		// stored.
		if (this.traceButton.isSelected()) {
			rebelConf.logLevel().setValue(LogLevel.TRACE);
		} else if (this.offButton.isSelected()) {
			rebelConf.logLevel().setValue(LogLevel.OFF);
		} else {
			rebelConf.logLevel().setValue(LogLevel.INFO);
		}
	}

	/**
	 * Method for retrieving the model.
	 * @param context The context from which to retrieve the model.
	 * @return The model.
	 */
	private static RebelIdePreferences getRebelProperties(TraversableContext context) {
		// The preferences object is obtained from the context's property storage, so onEntry and
		// onExit both go through this one lookup.
		return RebelIdePreferences.getInstance(context.getPropertyStorage());
	}

	private static String getMsg(String key) {
		return MsgProvider.getMsg(key);
	}

	/**
	 * Toggling the embedded checkbox re-applies the read-only and disabled state of the jar path
	 * inputs.
	 */
	class UseEmbeddedJRebelActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			enableOrDisableInputs();
		}
	}

	class JRebelJarPathActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setDialogTitle(getMsg("ide.prefs.popup.jar.path"));
			// The chooser opens preselecting the current field text. Only an approved choice
			// replaces the text, and cancelling leaves it unchanged.
			chooser.setSelectedFile(new File(jrebelJarPath.getText()));
			if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(RebelIdePreferencesPanel.this)) {
				jrebelJarPath.setText(chooser.getSelectedFile().toString());
			}
		}
	}

	class LogFilePathActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setDialogTitle(getMsg("ide.prefs.popup.log.file.path"));
			// Same flow as the jar chooser, but it starts from and fills the log file field.
			chooser.setSelectedFile(new File(logFilePath.getText()));
			if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(RebelIdePreferencesPanel.this)) {
				logFilePath.setText(chooser.getSelectedFile().toString());
			}
		}
	}
	
	class OpenConfigCenterHyperlinkListener implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent event) {
			// Only clicks act. Hover enter and exit events fall through with no effect.
			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				String title = getMsg("config.activation.title");
				// A fresh RebelActivationPanel is built on every click and shown in a dialog owned
				// by the top-level window.
				TDialogLauncher launcher = new TDialogLauncher(SwingUtils.getToplevelWindow(), title, new RebelActivationPanel(), null);
				launcher.showDialog();
			}
		}
	}
}

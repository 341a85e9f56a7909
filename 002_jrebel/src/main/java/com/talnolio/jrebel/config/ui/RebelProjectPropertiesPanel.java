/*
 * Provides a JDeveloper project settings page whose only control is a titled group with a button
 * that writes rebel.xml for the IDE's active project. Entering and leaving the page look up the
 * project's Rebel properties from the context's property storage, and the button's listener hands
 * the active project to RebelXmlGenerator, logging any failure.
 */
package com.talnolio.jrebel.config.ui;

import com.talnolio.jrebel.config.RebelProjectProperties;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;
import com.talnolio.jrebel.xml.RebelXmlGenerationException;
import com.talnolio.jrebel.xml.RebelXmlGenerator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import oracle.ide.Ide;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.model.Project;
import oracle.ide.model.panels.ProjectSettingsTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

@RegisteredByExtension("com.talnolio.jrebel")
final class RebelProjectPropertiesPanel extends ProjectSettingsTraversablePanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Empty, so getPropertyKeys reports no property keys for the project.
	 */
	private static final String[] DATA_KEYS = {};
    
	/**
	 * Constructor.
	 */
	public RebelProjectPropertiesPanel() {
		layoutControls();
	}

	/**
	 * Layout all the controls.
	 */
	private void layoutControls() {
		// The builder arranges fields directly on this panel.
		FieldLayoutBuilder builder = new FieldLayoutBuilder(this);
        
		JPanel rebelXmlGeneratorPanel = new JPanel(new BorderLayout());
		TitledBorder rebelXmlGeneratorBorder = BorderFactory.createTitledBorder(MsgProvider.getMsg("project.props.xml.generator.border"));
		rebelXmlGeneratorPanel.setBorder(rebelXmlGeneratorBorder);

		JButton generateRebelXmlButton = new JButton(MsgProvider.getMsg("project.props.generate.xml"));
		generateRebelXmlButton.addActionListener(new GenerateRebelXmlActionListener());
		// EAST keeps the button at the group's right edge at its preferred width.
		rebelXmlGeneratorPanel.add(generateRebelXmlButton, BorderLayout.EAST);

		// The empty label lets the titled group stand as a field with no caption beside it.
		builder.addVerticalField("", rebelXmlGeneratorPanel);

		// The spring absorbs leftover height so the group stays at the top of the page.
		builder.addVerticalSpring();
	}

	/**
	 * @return the data key to store the properties panel
	 */
	public String getDataKey() {
		return RebelProjectProperties.DATA_KEY;
	}

	/**
	 * @return the property keys to store in the project
	 */
	public String[] getPropertyKeys() {
		return DATA_KEYS;
	}

	public void onProjectPanelEntry(TraversableContext context) {
		getRebelProjectProperties(context);
	}

	public void onExit(TraversableContext context) {
		getRebelProjectProperties(context);
	}

	/**
	 * Method for retrieving the model.
	 * @param context The context from which to retrieve the model.
	 * @return The model.
	 */
	private static RebelProjectProperties getRebelProjectProperties(TraversableContext context) {
		// The model is resolved through RebelProjectProperties.getInstance from the storage held
		// by the traversal context.
		return RebelProjectProperties.getInstance(context.getPropertyStorage());
	}

	public boolean isUserOnly() {
		return true;
	}

	class GenerateRebelXmlActionListener implements ActionListener {
		public void actionPerformed( ActionEvent evt ) {
			Logger.debug("Generating rebel.xml");

			// The target project comes from the IDE's global active project, not from the context
			// passed to the panel.
			Project activeProject = Ide.getActiveProject();

			if (activeProject == null) {
				Logger.error("Cannot generate rebel.xml because active project is null");
				// No file is written and only a log entry records why.
				return;
			}
			
			try {
				RebelXmlGenerator.generateRebelXml(activeProject);
			} catch(RebelXmlGenerationException e) {
				// Only the message and cause are logged and the exception is not rethrown, so the
				// button action ends normally.
				Logger.error(e.getMessage(), e.getCause());
			}
		}
	}
}

/*
 * STAND-IN (stubs/): JDeveloper's form layout helper: fields one under the other, full width; a spring takes the rest.
 */
package oracle.javatools.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

public class FieldLayoutBuilder {

  private final Container container;
  private final GridBagConstraints constraints = new GridBagConstraints();

  public FieldLayoutBuilder(Container container) {
    this.container = container;
    container.setLayout(new GridBagLayout());
    constraints.gridx = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(2, 2, 2, 2);
  }

  public void addVerticalField(String label, Component field) {
    if (label.length() > 0) {
      container.add(new JLabel(label), constraints);
    }
    container.add(field, constraints);
  }

  public void addVerticalSpring() {
    GridBagConstraints spring = (GridBagConstraints) constraints.clone();
    spring.weighty = 1;
    container.add(Box.createGlue(), spring);
  }
}

package org.zeroturnaround.jrebel.client.config;

public interface IPropertyChangedListener {

  void propertyChanged(Property property);
}

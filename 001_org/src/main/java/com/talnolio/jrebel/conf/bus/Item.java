package com.talnolio.jrebel.conf.bus;

/**
 * An entry of a fixed list (e.g. a plugin category), known by its id.
 */
public interface Item {

  String getId();
}

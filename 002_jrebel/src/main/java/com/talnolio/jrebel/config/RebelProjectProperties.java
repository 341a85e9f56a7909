package com.talnolio.jrebel.config;

import oracle.ide.extension.RegisteredByExtension;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

@RegisteredByExtension(value = "com.talnolio.jrebel")
public final class RebelProjectProperties extends HashStructureAdapter {

    public static final String DATA_KEY = "com.talnolio.jrebel.config.RebelProjectProperties";

    private RebelProjectProperties(HashStructure hash) {
        super(hash);
    }

    public static RebelProjectProperties getInstance(PropertyStorage storage) {
        return new RebelProjectProperties(
                findOrCreate(storage, DATA_KEY)
        );
    }

}

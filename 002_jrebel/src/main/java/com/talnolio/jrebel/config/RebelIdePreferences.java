package com.talnolio.jrebel.config;

import oracle.ide.extension.RegisteredByExtension;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

@RegisteredByExtension(value = "com.talnolio.jrebel")
public final class RebelIdePreferences extends HashStructureAdapter {

    public static final String DATA_KEY = "com.talnolio.jrebel.config.RebelIdePreferences";

    private static final String JREBEL_JAR_PATH = "JREBEL_JAR_PATH";
    private static final String JREBEL_ENABLED = "JREBEL_ENABLED";
    private static final String USE_EMBEDDED_JREBEL = "USE_EMBEDDED_JREBEL";
    private static final String ENABLE_DEBUGGER_SUPPORT = "ENABLE_DEBUGGER_SUPPORT";

    private RebelIdePreferences(HashStructure hash) {
        super(hash);
    }

    public static RebelIdePreferences getInstance(PropertyStorage storage) {
        return new RebelIdePreferences(
                findOrCreate(storage, DATA_KEY)
        );
    }

    public String getJrebelJarPath() {
        return getHashStructure().getString(JREBEL_JAR_PATH, "");
    }

    public void setJrebelJarPath(String jrebelJarPath) {
        getHashStructure().putString(JREBEL_JAR_PATH, jrebelJarPath);
    }

    public boolean isJrebelEnabled() {
        return getHashStructure().getBoolean(JREBEL_ENABLED, true);
    }

    public void setJrebelEnabled(boolean jrebelEnabled) {
        getHashStructure().putBoolean(JREBEL_ENABLED, jrebelEnabled);
    }

    public boolean isUseEmbeddedJrebel() {
        return getHashStructure().getBoolean(USE_EMBEDDED_JREBEL, true);
    }

    public void setUseEmbeddedJrebel(boolean useEmbeddedJrebel) {
        getHashStructure().putBoolean(USE_EMBEDDED_JREBEL, useEmbeddedJrebel);
    }

    public boolean isEnableDebuggerSupport() {
        return getHashStructure().getBoolean(ENABLE_DEBUGGER_SUPPORT, true);
    }

    public void setEnableDebuggerSupport(boolean enableDebuggerSupport) {
        getHashStructure().putBoolean(ENABLE_DEBUGGER_SUPPORT, enableDebuggerSupport);
    }

}

package com.talnolio.jrebel.config.spi;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import javax.ide.extension.Extension;

import oracle.ide.ExtensionRegistry;
import oracle.ide.Ide;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class JDeveloperClientAdapter extends JRebelClientAdapter {

    public static void init() {
        instance = new JDeveloperClientAdapter();
    }

    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
        config.save();
    }

    @Override
    public JRebelClientSettings getClientSettings() {
        ExtensionRegistry extensionRegistry = ExtensionRegistry.getExtensionRegistry();
        final Extension jrebelExtension = extensionRegistry.findExtension(ConfigurationUtil.JREBEL_EXTENSION_ID);
        final String jrebelExtensionVersion = jrebelExtension != null && jrebelExtension.getVersion() != null ? jrebelExtension.getVersion().toString() : null;

        return new JRebelClientSettings() {

            @Override
            public CoreType getCoreType() {
                return CoreType.LEGACY;
            }

            @Override
            public String getCoreVersion() {
                File jrebelFile;
                try {
                    jrebelFile = ConfigurationUtil.getJrebelJar();
                } catch (FileNotFoundException e) {
                    return "";
                }
                JRebel jrebel = new JRebel(jrebelFile);
                return jrebel.getVersionString();
            }

            @Override
            public String getProperty(String key) {
                if ("rebel.env.ide".equals(key)) {
                    return "jdeveloper";
                }
                if ("rebel.env.ide.product".equals(key)) {
                    return Ide.getProductID();
                }
                if ("rebel.env.ide.version".equals(key)) {
                    return Ide.getProductVersion();
                }
                if ("rebel.env.ide.plugin.version".equals(key)) {
                    return jrebelExtensionVersion;
                }
                return super.getProperty(key);
            }

            @Override
            public Product getProduct() {
                return Product.JDEVELOPER;
            }
        };
    }

    @Override
    public boolean openUrlInExternalBrowser(String urlString) {
        return false;
    }

    @Override
    public Calendar getTrialUntil() {
        return Calendar.getInstance();
    }

    @Override
    public Boolean hasTrialFootstep() {
        return false;
    }
}

package com.talnolio.jrebel.config;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.util.Logger;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.runner.JavaOptionProvider;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class RebelJavaOptionProvider extends JavaOptionProvider {

    private static final String JVM_ARG_JAVAAGENT = "-javaagent:";
    private static final String JVM_ARG_ENABLE_DEBUGGER = "-Drebel.debugger_integration=true";

    @Override
    public String[] getJavaOptions(JRunProcess process) {
        RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
        if (process.getStarter() instanceof WlsStarter) {
            if (process.canStart() && !process.canTerminate()) {
                return getJrebelJavaArgs(rebelProperties);
            }
        } else if (process.getStarter() instanceof JStarter) {
            return getJrebelJavaArgs(rebelProperties);
        }
        return new String[0];
    }

    private String[] getJrebelJavaArgs(RebelIdePreferences rebelProperties) {
        if (!isJrebelEnabled(rebelProperties)) {
            Logger.debug("JRebel disabled.");
            return new String[0];
        }
        Logger.debug("JRebel enabled.");
        String jrebelJarPath = ConfigurationUtil.getConfiguredJrebelJarPath(rebelProperties);
        if (jrebelJarPath == null) {
            return new String[0];
        }
        List<String> result = new ArrayList<String>();

        result.add(JVM_ARG_JAVAAGENT + jrebelJarPath);
        Logger.debug("Setting JRebel javaagent: " + result.get(0));

        if (rebelProperties.isEnableDebuggerSupport()) {
            result.add(JVM_ARG_ENABLE_DEBUGGER);
            Logger.debug("Debugger integration is enabled");
        }

        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

        result.add("-Drebel.env.ide=" + settings.getProperty("rebel.env.ide"));
        result.add("-Drebel.env.ide.product=" + settings.getProperty("rebel.env.ide.product"));
        result.add("-Drebel.env.ide.version=" + settings.getProperty("rebel.env.ide.version"));
        result.add("-Drebel.env.ide.plugin.version=" + settings.getProperty("rebel.env.ide.plugin.version"));

        return result.toArray(new String[result.size()]);
    }

    private boolean isJrebelEnabled(RebelIdePreferences rebelProperties) {
        return EnableDisableJrebelController.isJrebelEnabled();
    }
}

package com.talnolio.jrebel;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.config.RebelJavaOptionProvider;
import com.talnolio.jrebel.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.debugger.DebuggerSupport;
import com.talnolio.jrebel.licensing.LicenseChecker;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;

import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.ide.extension.RegisteredByExtension;
import oracle.jdeveloper.runner.JStarter;

import org.zeroturnaround.jrebel.client.logger.Log;

@SuppressWarnings("Singleton")
@RegisteredByExtension(value = "com.talnolio.jrebel")
final class RebelAddin implements Addin {

    private final JCheckBox enableJrebelCheckbox = new JCheckBox(MsgProvider.getMsg("toolbar.enable.jrebel"));

    static {
        Log.init(Log.Product.JDEVELOPER);
    }

    @Override
    public void initialize() {
        JDeveloperClientAdapter.init();
        DebuggerSupport.activate();
        JStarter.addJavaOptionProvider(new RebelJavaOptionProvider());

        new LicenseChecker().checkLicense();
    }

    /*
     * Currently not called; adds the enable checkbox to the IDE toolbar.
     */
    private void addEnableJrebelCheckboxToToolbar() {
        RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
        enableJrebelCheckbox.addActionListener(new EnableJrebelActionListener());
        enableJrebelCheckbox.setSelected(rebelProperties.isJrebelEnabled());
        Ide.getToolbar().add(enableJrebelCheckbox, findEnableJrebelCheckboxIndex());
    }

    private int findEnableJrebelCheckboxIndex() {
        Component[] components = Ide.getToolbar().getComponents();
        int idx = 0;
        for (int i = 0; i < components.length; i++) {
            Component component = components[i];
            if (component instanceof Box.Filler) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    class EnableJrebelActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
            rebelProperties.setJrebelEnabled(enableJrebelCheckbox.isSelected());
            Logger.debug("Enabling JRebel: " + enableJrebelCheckbox.isSelected());
        }
    }

}

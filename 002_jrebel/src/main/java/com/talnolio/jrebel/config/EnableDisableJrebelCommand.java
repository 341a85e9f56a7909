package com.talnolio.jrebel.config;

import oracle.ide.Ide;
import oracle.ide.controller.Command;

public class EnableDisableJrebelCommand extends Command {
    private static final String ACTION_ID = "com.talnolio.jrebel.enableDisableJrebel";

    public EnableDisableJrebelCommand() {
        super(actionId());
    }

    @Override
    public int doit() {
        return 0;
    }

    public static int actionId() {
        Integer cmdId = Ide.findCmdID(ACTION_ID);
        if (cmdId == null) {
            throw new IllegalStateException("Action " + ACTION_ID + " not found.");
        }
        return cmdId;
    }
}

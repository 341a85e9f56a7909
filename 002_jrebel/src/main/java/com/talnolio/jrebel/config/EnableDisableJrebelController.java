package com.talnolio.jrebel.config;

import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import javax.swing.Action;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.extension.RegisteredByExtension;

@RegisteredByExtension(value = "com.talnolio.jrebel")
public final class EnableDisableJrebelController implements Controller {

    private static volatile boolean jrebelEnabled = false;

    @Override
    public boolean update(IdeAction action, Context context) {
        return true;
    }

    @Override
    public boolean handleEvent(IdeAction action, Context context) {
        if (action.getState()) {
            Logger.debug("Enabling JRebel");
            jrebelEnabled = true;
            action.putValue(Action.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
            action.putValue(Action.NAME, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
        } else {
            Logger.debug("Disabling JRebel");
            jrebelEnabled = false;
            action.putValue(Action.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
            action.putValue(Action.NAME, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
        }

        return false;
    }

    public static boolean isJrebelEnabled() {
        return jrebelEnabled;
    }

}

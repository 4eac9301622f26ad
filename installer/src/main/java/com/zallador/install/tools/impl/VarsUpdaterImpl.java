package com.zallador.install.tools.impl;

import com.zallador.install.tools.IVarsUpdater;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 * General purpose tool for replacing Shared Properties variables from the
 * queue in the files queued into replace queue. The value after '=' in
 * name=value lines is replaced with the value of the named variable.
 */
public class VarsUpdaterImpl extends AbstractVarsReplace implements IVarsUpdater {

    private static final String ID = VarsUpdaterImpl.class.getSimpleName();

    /**
     * Takes the name from the last space-separated word before the first '=', dropping a leading
     * '#'. For "# db.url = old" with db.url set to "x", the line becomes "# db.url =x": the '#' is
     * kept and the spaces after '=' are dropped. Lines without '=' or without a value are returned
     * unchanged.
     */
    @Override
    protected String replaceVars(String str) {
        String var, strToRep;
        int sIndex, eqIndex;

        eqIndex = str.indexOf('=');
        if(eqIndex >= 0){
            var = str.substring(0, eqIndex).trim();
            if(var.startsWith("#")) {
                var = var.substring(1).trim();
            }
            sIndex = var.lastIndexOf(' ');
            if(sIndex > 0) {
                var = var.substring(sIndex + 1);
            }
            strToRep = getVariableValue(var);
            if (strToRep != null) {
                printInfo("replaceVars var: " + var + " with: '" +
                        (var.toLowerCase(Locale.ENGLISH).contains("password") ? "***" : strToRep) + "'");
                str = str.substring(0, eqIndex+1).trim() + strToRep;
            }
        }
        return str;
    }

    @Override
    protected String getID() {
        return ID;
    }

    public VarsUpdaterImpl(IInstallerAccess iAccess) {
        super(iAccess);
    }

    public Vector<File> update() throws ToolException {
        return new Vector<>(replace());
    }
}

package com.zallador.install.tools.impl;

import com.zallador.install.tools.IVarsSubstitute;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 * General purpose tool for replacing Shared Properties variables from the
 * queue in the files queued into replace queue. {{property_name}} markers will
 * be replaced.
 */
public class VarsSubstituteImpl extends AbstractVarsReplace implements IVarsSubstitute {

    private static final String ID = VarsSubstituteImpl.class.getSimpleName();
    private String sMarker = "{{";
    private String eMarker = "}}";

    /**
     * Replaces each {{key}} marker that has a value; markers without a value are left in place and
     * scanning resumes after them. Each copy of the same marker is replaced as scanning reaches it.
     * Scanning resumes after the inserted value, so markers inside a value are not expanded:
     * "a{{x}}b" with x = "{{y}}" resumes at 1 + 5 = 6. A start marker with no end marker ends the
     * loop.
     */
    @Override
    protected String replaceVars(String str) {
        String var, key, strToRep;
        int sIndex, fIndex;

        int start = 0;
        if (str.indexOf(sMarker) >= 0) {
            do {
                fIndex = str.indexOf(sMarker, start);
                sIndex = str.indexOf(eMarker, fIndex + sMarker.length());
                if (fIndex >= 0 && sIndex >= 0) {
                    var = str.substring(fIndex, sIndex + eMarker.length());
                    key = var.substring(sMarker.length(), var.length() - eMarker.length());
                    strToRep = getVariableValue(key);
                    if (strToRep != null) {
                        str = str.substring(0, fIndex) + strToRep + str.substring(sIndex + eMarker.length());
                        start = fIndex + strToRep.length();
                        printInfo("replaceVars var: " + var + " with: '" +
                                  (var.toLowerCase(Locale.ENGLISH).contains("password") ? "***" : strToRep) + "'");
                    } else {
                        start = sIndex + 1;
                        printInfo("There is no value for variable: " + var);
                    }
                } else {
                    break;
                }
            } while (str.indexOf(sMarker, start) >= 0);
        }
        return str;
    }

    @Override
    protected String getID() {
        return ID;
    }

    public VarsSubstituteImpl(IInstallerAccess objIAccess) {
        super(objIAccess);
    }

    /**
     * Use this method to override default markers {{ and }}
     *
     * @param beginM the begin marker
     * @param endM the end marker
     */
    public void setMarkers(String beginM, String endM) {
        sMarker = beginM;
        eMarker = endM;
    }

    /**
     * Resets the markers to {{ and }} along with the base state, undoing setMarkers.
     */
    @Override
    public void clear() {
        super.clear();
        sMarker = "{{";
        eMarker = "}}";
    }

    public Vector<File> substitute() throws ToolException {
        return new Vector<>(replace());
    }
}

/*
 * Supplies the English display names and status texts for the profile as a ListResourceBundle
 * table. In these texts, {0} marks the one argument a message takes, in MessageFormat syntax.
 */
package com.zallador.install.osgi.profiles.impl;

import java.util.ListResourceBundle;

/**
 * Messages for CTP profile.
 */
public class OSGiProfilesMessages
    extends ListResourceBundle
{
    /**
     * Returns a shallow copy, so callers cannot replace rows of the shared static table, though
     * each row array is still shared.
     */
    public Object[][] getContents()
    {
        return contents.clone();
    }

    //@formatter:off
    static private final Object[][] contents = {
        {"OSGi.display.str", "CTP profile"}, // NOI18N
        {"CIM.display.str", "Instance Manager"}, // NOI18N
        {"CTPCIMServicesStopPanel.status", "Stopping services.."}, // NOI18N
        {"CTPCIMServicesStopPanel.task.status", "Stopping {0} service..."}, // NOI18N
        {"CTPCIMServicesStartPanel.status", "Starting services..."}, // NOI18N
        {"CTPCIMServicesStartPanel.task.status", "Starting {0} service..."}, // NOI18N
        {"CTPCIMServicesStartPanel.waiting.status", "Starting {0}. Installation will continue and complete, but the startup will continue in the background."}, // NOI18N
        {"SPMPluginsProvisioning.install.status", "Installing {0} plug-in(s)..."}, // NOI18N
        {"SPMPluginsProvisioning.uninstall.status", "Uninstalling {0} plug-in(s)..."}, // NOI18N
    };
}

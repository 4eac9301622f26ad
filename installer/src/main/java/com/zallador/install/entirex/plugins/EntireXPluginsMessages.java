/*
 * Supplies English display text for the EntireX Eclipse plugins install component as a resource
 * bundle, mapping string keys to product names, descriptions and install messages.
 */
package com.zallador.install.entirex.plugins;

import java.util.ListResourceBundle;

public class EntireXPluginsMessages extends ListResourceBundle
{

    /**
     * Returns the static table itself rather than a copy, so every bundle instance reads the same
     * key/value rows.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a key followed by its text value.
     */
    public static final Object contents[][] =
    {
		    {"DESEXX.productName", "Application Modernization"},
		    {"DESEXXEntireX.displayGroup", "Designer"},
		    {"DESEXXEntireX.displayName", "EntireX"},
		    {"DESEXXEntireX.displayDescript", "Create services to/from mainframe platforms and the webMethods Integration Server easily. Also Java or Web services. Let the EntireX wizards guide you through extracting, mapping and testing the generated RPC clients/servers."},
		    {"DESEXXEntireX.message", "Installing EntireX Eclipse plugins."},
		    {"DesignerEXXEntireX.message", "Installing EntireX Eclipse plugins."},
		    {"DESEXX.panelMessage", "Installing EntireX Eclipse plugins."},
		    {"DESEXX.panelUninstallMessage", "Uninstalling EntireX Eclipse plugins."},

    };

}

/*
 * Supplies English installer text as a Java resource bundle: the product name, the display group,
 * name, description and progress message for the Web Service Management and Reporting Eclipse
 * plugins, the panel's install and uninstall messages, and install and removal error texts.
 * Callers look these up by key through the standard ResourceBundle methods.
 */
package com.zallador.install.tamino.plugins;

import java.util.ListResourceBundle;

public class TaminoPluginsMessages extends ListResourceBundle {


   /**
    * ListResourceBundle reads this array to build its key lookup, and returns the same public
    * static array on every call.
    */
   public Object[][] getContents()	{return contents;}
 
   /**
    * Each row pairs a String key with its text; the {0} in the two error texts is a
    * MessageFormat-style argument slot.
    */
   public static final Object[][] contents =
	{
     // --- Designer Product names ----
     {"DESINS.productName", "Tamino XML Server"},
	  
	 // --- WEBSERVICE PRODUCT ----
     {"DESINSWebServiceManagement.displayGroup", "Designer/Tamino XML Server"},
     {"DESINSWebServiceManagement.displayName", "Web Service Management"},
     {"DESINSWebServiceManagement.displayDescript", "Lets you generate and deploy Web services from XQuery modules and document types stored in Tamino."},
	 {"DESINSWebServiceManagement.message", "Installing Tamino XML Server 'Web Service Management' Eclipse plugin."},
	 {"DesignerINSWebServicesManagement.message", "Installing Tamino XML Server 'Web Service Management' Eclipse plugin."},
   	 	 
	 // --- REPORTING PRODUCT ----
     {"DESINSReporting.displayGroup", "Designer/Tamino XML Server"},
     {"DESINSReporting.displayName", "Tamino Reporting"},
     {"DESINSReporting.displayDescript", "Lets you generate reports about documents stored in Tamino."},
	 {"DESINSReporting.message", "Installing Tamino XML Server 'Reporting' Eclipse plugin."},
	 {"DesignerINSReporting.message", "Installing Tamino XML Server 'Reporting' Eclipse plugin."},



	 // --- PANEL ---- 
     {"DESINS.panelMessage", "Installing Tamino XML Server Eclipse plugins."},
     {"DESINS.panelUninstallMessage", "Uninstalling Tamino XML Server Eclipse plugins."},

     // ---- LINS   
     {"LINS.Install.error.text", "Installation of Tamino XML Server plugin {0} failed."},
     {"LINS.Uninstall.error.text", "Removal of Tamino XML Server plugin {0} failed."}
  }; 

}

/*
 * Supplies the English texts for the installer tools as a ListResourceBundle: sudo configuration
 * labels, errors and descriptions, product names and progress messages for two services panels,
 * the finish text block, and descriptions under keys made of "MSI." and a result code.
 * Placeholders such as {0} and {1} are filled with values by the code that formats the message.
 */
package com.zallador.install.tools.impl;

import java.util.ListResourceBundle;

/**
 * Looking up a key that is not in the table makes ResourceBundle.getString throw
 * MissingResourceException, so every key used by the panels must be listed here.
 */
public class InstallerToolsMessages extends ListResourceBundle {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ListResourceBundle#getContents()
	 */
	@Override
	public Object[][] getContents() {
		// The clone keeps callers from replacing rows of the static table; it is shallow, so each
		// key and message row is still shared.
		return InstallerToolsMessages.contents.clone();
	}

	/**
	 * The messages, encoded as "key" | "message"
	 */
	private static final Object[][] contents = {
			// LOCALIZE THIS
			{ "InstallerToolsSudoConfig.Title", "Sudo for {0}" },
			{ "InstallerToolsSudoConfig.Description", "If you do not install {0} using sudo, you will have to run a script to set file permissions and create daemons after installation as instructed in the {1}." },
			{ "InstallerToolsSudoConfig.Description.InstallGuide", "installation guide" },
			{ "InstallerToolsSudoConfig.UseSudoCheckBox", "Use sudo to install products" },
			{ "InstallerToolsSudoConfig.SudoPassword", "Sudo password:" },
			{ "InstallerToolsSudoConfig.Error.MissingSudo", "Sudo is not installed. You can either install sudo and try again, or set file permissions and create daemons after installation (see the {0})." },
			{ "InstallerToolsSudoConfig.Error.UninstallMissingSudo", "Sudo is not installed. You can either install sudo and try again, or remove daemons after installation (see the {0})." },
			{ "InstallerToolsSudoConfig.UninstallDescription", "If you do not uninstall {0} using sudo, you will have to remove daemons after uninstallation (see the {1})." },
			{ "InstallerToolsSudoConfig.UninstallUseSudoCheckBox", "Use sudo to uninstall products" },

			{ "SMHProductName", "System Management Hub" },
			{ "SMHServicesProgressPanel.DisplayText.WIN", "Starting {0} services ..." },
			{ "SMHServicesProgressPanel.DisplayText.UNIX", "Starting {0} rc sript ..." },
			{ "SMHServicesProgressPanel.Error.NotStarted.WIN", "Start of {0} services failed." },
			{ "SMHServicesProgressPanel.Error.NotStarted.UNIX", "Start of {0} rc sript failed." },

			{ "CIMProductName", "Central Management System" },
			{ "CIMServicesProgressPanel.DisplayText.WIN", "Starting {0} services ..." },
			{ "CIMServicesProgressPanel.DisplayText.UNIX", "Starting {0} rc sript ..." },
			{ "CIMServicesProgressPanel.Error.NotStarted.WIN", "Start of {0} services failed." },
			{ "CIMServicesProgressPanel.Error.NotStarted.UNIX", "Start of {0} rc sript failed." },

			{ "InstallerToolsFinish.TextBlock.text", "{0}" },

			{ "MSI.13", "The data is invalid." },
			{ "MSI.87", "One of the parameters was invalid." },
			{ "MSI.120", "" },
			{ "MSI.1259",
					"If Windows Installer determines a product may be incompatible with the current operating system, it displays a dialog box informing the user and asking whether to try to install anyway. This error code is returned if the user chooses not to try the installation." },
			{ "MSI.1601", "The Windows Installer service could not be accessed. Contact your support personnel to verify that the Windows Installer service is properly registered." },
			{ "MSI.1602", "The user cancels installation." },
			{ "MSI.1603", "A fatal error occurred during installation." },
			{ "MSI.1604", "Installation suspended, incomplete." },
			{ "MSI.1605", "This action is only valid for products that are currently installed." },
			{ "MSI.1606", "The feature identifier is not registered." },
			{ "MSI.1607", "The component identifier is not registered." },
			{ "MSI.1608", "This is an unknown property." },
			{ "MSI.1609", "The handle is in an invalid state." },
			{ "MSI.1610", "The configuration data for this product is corrupt. Contact your support personnel." },
			{ "MSI.1611", "The component qualifier not present." },
			{ "MSI.1612",
					"The installation source for this product is not available. Verify that the source exists and that you can access it." },
			{ "MSI.1613",
					"This installation package cannot be installed by the Windows Installer service. You must install a Windows service pack that contains a newer version of the Windows Installer service." },
			{ "MSI.1614", "The product is uninstalled." },
			{ "MSI.1615", "The SQL query syntax is invalid or unsupported." },
			{ "MSI.1616", "The record field does not exist." },
			{ "MSI.1618", "Another installation is already in progress. Complete that installation before proceeding with this install." },
			{ "MSI.1619",
					"This installation package could not be opened. Verify that the package exists and is accessible, or contact the application vendor to verify that this is a valid Windows Installer package." },
			{ "MSI.1620",
					"This installation package could not be opened. Contact the application vendor to verify that this is a valid Windows Installer package." },
			{ "MSI.1621", "There was an error starting the Windows Installer service user interface. Contact your support personnel." },
			{ "MSI.1622", "There was an error opening installation log file. Verify that the specified log file location exists and is writable." },
			{ "MSI.1623", "This language of this installation package is not supported by your system." },
			{ "MSI.1624", "There was an error applying transforms. Verify that the specified transform paths are valid." },
			{ "MSI.1625", "This installation is forbidden by system policy. Contact your system administrator." },
			{ "MSI.1626", "The function could not be executed." },
			{ "MSI.1627", "The function failed during execution." },
			{ "MSI.1628", "An invalid or unknown table was specified." },
			{ "MSI.1629", "The data supplied is the wrong type." },
			{ "MSI.1630", "Data of this type is not supported." },
			{ "MSI.1631", "The Windows Installer service failed to start. Contact your support personnel." },
			{ "MSI.1632",
					"The Temp folder is either full or inaccessible. Verify that the Temp folder exists and that you can write to it." },
			{ "MSI.1633", "This installation package is not supported on this platform. Contact your application vendor." },
			{ "MSI.1634", "Component is not used on this machine." },
			{ "MSI.1635",
					"This patch package could not be opened. Verify that the patch package exists and is accessible, or contact the application vendor to verify that this is a valid Windows Installer patch package." },
			{ "MSI.1636",
					"This patch package could not be opened. Contact the application vendor to verify that this is a valid Windows Installer patch package." },
			{ "MSI.1637",
					"This patch package cannot be processed by the Windows Installer service. You must install a Windows service pack that contains a newer version of the Windows Installer service." },
			{ "MSI.1638",
					"Another version of this product is already installed. Installation of this version cannot continue. To configure or remove the existing version of this product, use Add/Remove Programs in Control Panel." },
			{ "MSI.1639", "Invalid command line argument." },
			{ "MSI.1640", "Installation from a Terminal Server client session is not permitted for the current user." },
			{ "MSI.1641", "The installer has initiated a restart. This message is indicative of a success." },
			{ "MSI.1642",
					"The installer cannot install the upgrade patch because the program being upgraded may be missing or the upgrade patch updates a different version of the program. Verify that the program to be upgraded exists on your computer and that you have the correct upgrade patch." },
			{ "MSI.1643", "The patch package is not permitted by system policy." },
			{ "MSI.1644", "One or more customizations are not permitted by system policy." },
			{ "MSI.1645", "Windows Installer does not permit installation from a Remote Desktop Connection." },
			{ "MSI.1646", "The patch package is not a removable patch package." },
			{ "MSI.1647", "The patch is not applied to this product." },
			{ "MSI.1648", "No valid sequence could be found for the set of patches." },
			{ "MSI.1649", "Patch removal was disallowed by policy." },
			{ "MSI.1650", "The XML patch data is invalid." },
			{ "MSI.1651",
					"Administrative user failed to apply patch for a per-user managed or a per-machine application that is in advertise state." },
			{ "MSI.3010", "A restart is required to complete the install." },

			{ "MSI.-4", "Verify that a valid command line is passed to Setup.exe." },
			{ "MSI.-3", "The installation exited because the end user canceled the installation." },
			{ "MSI.-1", "General error." },

			{ "MSI.401", "String variable is not large enough for string." },
			{ "MSI.1150", "Setup has detected an incompatible version of Windows." },
			{ "MSI.1151",
					"Error writing to the temporary location (the environment variable TEMP must be set. Verify that the Temp folder exists and has enough disk space)." },
			{ "MSI.1152", "Unable to write to the Temp folder." },
			{ "MSI.1153", "Error reading setup initialization file." },
			{ "MSI.1154", "Installer not found in the path." },
			{ "MSI.1155", "Make sure the .msi file exists." },
			{ "MSI.1156", "Internal error in Windows Installer. Windows Installer was unsuccessfully installed." },
			{ "MSI.1157", "Failed to launch Msiexec.exe." },
			{ "MSI.1158", "Error populating strings. Verify that all strings in Setup.ini." },
			{ "MSI.1201", "There is insufficient disk space in your target location." },
			{ "MSI.1202",
					"You do not have sufficient privileges to complete this installation for all users of the machine." },
			{ "MSI.1203", "Invalid command-line parameters." },
			{ "MSI.1208",
					"ANSI code page for the language is not installed on the system. Run the setup and select another language." },
			{ "MSI.1670", "Unable to load module ISSetup.dll ." },

			{ "MSI.1700", "An error occurred initializing the InstallScript engine." },
			{ "MSI.1701", "Unable to extract InstallScript engine support files to temp location." },
			{ "MSI.1500", "Another installation is in progress. You must complete that installation before continuing this one." },
			{ "MSI.1501",
					"Error accessing secured data. Please make sure the Windows Installer is configured properly and try the install again." },
			{ "MSI.1705", "A previous install for this product is in progress. You must undo the changes made by that install to continue." },
			{ "MSI.1708", "Installation operation failed." },
			{ "MSI.1710", "You may either restore your computer to its previous state or continue the install later." },
			{ "MSI.1711", "An error occurred while writing installation information to disk. Check to make sure enough disk space is available." },
			{ "MSI.1712", "One or more of the files required to restore your computer to its previous state could not be found. Restoration will not be possible." },
			{ "MSI.1719",
					"Windows Installer service could not be accessed. Contact your support personnel to verify that it is properly registered and enabled." },
			{ "MSI.1720",
					"There is a problem with this Windows Installer package. A script required for this install to complete could not be run." },
			{ "MSI.1729", "Configuration failed." },

			{ "MSI.1802", "Out of memory." },
			{ "MSI.1806", "You have insufficient privileges to read this folder." },
			{ "MSI.1807", "A valid destination folder for the install could not be determined." },
			{ "MSI.1925",
					"You do not have sufficient privileges to complete this installation for all users of the machine. Log on as administrator and then retry this installation.." },
			{ "MSI.1927", "The installation requires COM+ Services to be installed." },
			{ "MSI.1928", "The installation failed to install the COM+ Application." },
			{ "MSI.1934", "User installations are disabled through policy on the machine." },

			{ "MSI.2101", "Shortcuts not supported by the operating system." },
			{ "MSI.2109", "Section missing for .ini action." },
			{ "MSI.2110", "Key missing for .ini action." },
			{ "MSI.2113", "Detection of running applications failed." },

			{ "MSI.2322", "User canceled." },
			{ "MSI.2323", "Invalid file attribute." },
			{ "MSI.2343", "Specified path is empty." },
			{ "MSI.2348", "Error attempting to read from cabinet stream." },
			{ "MSI.2349", "Copy resumed with different info." },
			{ "MSI.2350", "FDI server error." },
			{ "MSI.2352", "Could not initialize cabinet file server. The required file 'CABINET.DLL' may be missing.." },
			{ "MSI.2353", "Not a cabinet." },
			{ "MSI.2354", "Cannot handle cabinet." },
			{ "MSI.2355", "Corrupt cabinet." },
			{ "MSI.2357", "Cannot set attributes." },
			{ "MSI.2359", "Unable to create the target file - file may be in use." },
			{ "MSI.2360", "Progress tick." },
			{ "MSI.2361", "Need next cabinet." },
			{ "MSI.2364", "Bad enumeration constant in CreateCopier call." },

			{ "MSI.2366", "User failure." },
			{ "MSI.2367", "User abort." },
			{ "MSI.2376", "Cabinet not found." },

			{ "MSI.2402", "Out of memory." },

			{ "MSI.2501", "Could not create rollback script enumerator." },
			{ "MSI.2502", "Called InstallFinalize when no install in progress." },
			{ "MSI.2503", "Called RunScript when not marked in progress." },

			{ "MSI.2607", "Media table not found or empty (required for installation of files).." },
			{ "MSI.2609", "Attempt to migrate product settings before initialization." },
			{ "MSI.2613", "RemoveExistingProducts action sequenced incorrectly.." },
			{ "MSI.2614", "Could not access IStorage object from installation package.." },

			{ "MSI.2708", "No entries found in the file table." },
			{ "MSI.2725", "Invalid database tables." },

	};
}

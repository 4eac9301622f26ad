package com.zallador.install.tools.impl;

import com.zallador.distman.utils.SimplifiedActionListener;
import com.zallador.distman.utils.SimplifiedInstallerWizardPanel;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerExitListener;
import com.wm.distman.install.InstallerProductFlags;
import com.wm.distman.install.InstallerProductProps;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Wizard panel that asks for the sudo password on non-Windows systems when a selected product
 * needs sudo. As an exit listener it also clears the sudo timestamp when the installer quits.
 */
public class InstallerToolsSudoConfigPanel extends SimplifiedInstallerWizardPanel
		implements SimplifiedActionListener, InstallerExitListener
{
	/**
	 * Global variable that holds the validated sudo password. It is reset to null when validation
	 * fails.
	 */
	public static final String SUDO_PAROLA_VAR = "SUDO.Password";
	public static final String SUDO_FLAG_NAME = "UsesSudo";

	/** ID of the panel title text. */
	private static final String TITLE_ID = "InstallerToolsSudoConfig.Title";
	/** ID to the text in the wizard panel, that explains what is going on. */
	private static final String DESCR_ID = "InstallerToolsSudoConfig.Description";
	/** ID to the installation guide help, to be displayed in the description. */
	private static final String DESCR_INST_GUIDE_ID = "InstallerToolsSudoConfig.Description.InstallGuide";
	/**
	 * ID to the "Sudo password" label, displayed at the field for the sudo
	 * command password. Next to this label there is a field to input the
	 * password.
	 */
	private static final String SUDO_PAROLA_ID = "InstallerToolsSudoConfig.SudoPassword";

	private static final String UNINSTALL_DESCR_ID = "InstallerToolsSudoConfig.UninstallDescription";

	/**
	 * ID to the message error, to be used when user checked "Use sudo",
	 * but we can't find "sudo" in the machine's path
	 */
	private static final String ERROR_MISSING_SUDO = "InstallerToolsSudoConfig.Error.MissingSudo";

	/**
	 * ID to the message error, to be used when the user checked "Use sudo" in Uninstall, but "sudo" cannot be found.
	 */
	private static final String ERROR_UNINSTALL_MISSING_SUDO = "InstallerToolsSudoConfig.Error.UninstallMissingSudo";

	/**
	 * ID to the "Use sudo" check box that the user must check to choose
	 * "sudo" usage during uninstall.
	 */
	private static final String UNINSTALL_USE_SUDO_CHECKBOX_ID = "InstallerToolsSudoConfig.UninstallUseSudoCheckBox";
	private static final String USE_SUDO_CHECKBOX_ID = "InstallerToolsSudoConfig.UseSudoCheckBox";

	/**
	 * Shared by all instances. Set only from a stored password or one that passed validation. A
	 * non-null value makes installerExiting run "sudo -K".
	 */
	private static String m_strSudoPassword = null;

	public static String getSudoPassword()
	{
		return m_strSudoPassword;
	}

	/**
	 * Returns true only when the panel must be shown: not Windows, no stored sudo password, not a
	 * superuser, not a silent uninstall, and at least one selected product needs sudo.
	 */
	@Override
	public boolean beginPanel(final boolean install)
	{
		// If we are on Windows, then we should not bother with "sudo".
		if (DistManUtils.isAnyWindows())
		{
			return false;
		}

		final boolean isUserASuperUser = Utilities.isUserASuperUser();
		// isSudoPasswordAlreadySet runs first and copies a stored password into m_strSudoPassword
		// and SUDO.Password. Swapping the operands would skip that copy for superusers.
		if (isSudoPasswordAlreadySet() || isUserASuperUser)
		{
			return false;
		}

		if (!install)
		{
			// A silent uninstall cannot ask for the sudo password, so init.d
			// runlevel scripts will not be removed; this is logged.
			if (installerAccess.isSilentInstall())
			{
				DebugLog
						.debug(
								15,
								"ITSC> Uninstall using console parameter \"-readScript\" will not ask for \"sudo\" "
										+ "password and therefore will not "
										+ "remove init.d runlevel scripts."
								);
				return false;
			}
		}
		final InstallerProductProps productProps = installerAccess.getInstallerProductProps();
		String[] selectedProducts = null;
		// Install looks at the enabled remote products about to be installed; uninstall looks at
		// the enabled local ones.
		if (install)
		{
			selectedProducts = productProps.getEnabledRemoteProducts();
		}
		else
		{
			selectedProducts = productProps.getEnabledLocalProducts();
		}
		final List<String> sudoProducts = new ArrayList<String>();
		if (selectedProducts != null && selectedProducts.length > 0)
		{
			collectSudoProducts(productProps, selectedProducts, sudoProducts);
		}
		else
		{
			DebugLog.debug(3, "IT.ITSCP> No remote products selected.");
		}

		final StringBuilder productsMsgBuff = new StringBuilder();
		// Joins display names with ", ", for example three products give "A, B, C". The list may
		// hold duplicates.
		if (sudoProducts.isEmpty() == false)
		{
			for (int i = 0; i < sudoProducts.size(); i++)
			{
				productsMsgBuff.append(sudoProducts.get(i));
				if (i != sudoProducts.size() - 1)
				{
					productsMsgBuff.append(", ");
				}
			}

			final String productsMsg = productsMsgBuff.toString();
			addTextBlock(TITLE_ID, TITLE_ID, new String[] { productsMsg });
			setDisplayProp(TITLE_ID, "bold", "true");
			if (install)
			{
				addTextBlock(
						DESCR_ID,
						DESCR_ID,
						new String[] { productsMsg,
								msg(DESCR_INST_GUIDE_ID) }
						);
				addCheckBox(USE_SUDO_CHECKBOX_ID, null, null);
				addIndex(USE_SUDO_CHECKBOX_ID,
						USE_SUDO_CHECKBOX_ID, null, null, null);
				// Index 0 means "Use sudo" is checked, so the box starts checked. endPanel tests
				// for 0 and actionPerformed treats -1 as unchecked.
				setIndex(USE_SUDO_CHECKBOX_ID, 0, true);
				addSimplifiedActionListener(USE_SUDO_CHECKBOX_ID, this);
			}
			else
			{
				addTextBlock(
						UNINSTALL_DESCR_ID,
						UNINSTALL_DESCR_ID,
						new String[] { productsMsg,
								msg(DESCR_INST_GUIDE_ID) }
						);
				addCheckBox(UNINSTALL_USE_SUDO_CHECKBOX_ID, null, null);
				addIndex(UNINSTALL_USE_SUDO_CHECKBOX_ID,
						UNINSTALL_USE_SUDO_CHECKBOX_ID, null, null, null);
				setIndex(UNINSTALL_USE_SUDO_CHECKBOX_ID, 0, true);
				addSimplifiedActionListener(
						UNINSTALL_USE_SUDO_CHECKBOX_ID, this
						);
			}
			addTextField(SUDO_PAROLA_ID, 10, true, SUDO_PAROLA_ID, null, null,
					null
					);
			setDisplayProp(SUDO_PAROLA_ID, "insetLeft", "15");

			return true;
		}
		else
		{
			DebugLog
					.debug(
							5,
							"IT.ITSCP> There are no products with flag 'UsesSudo' set. Sudo config panel "
									+ "will not show up."
							);
		}
		return false;
	}

	/**
	 * Adds the display names of the selected products that need "sudo" to
	 * the given list.
	 */
	private void collectSudoProducts(final InstallerProductProps productProps,
			String[] selectedProducts, final List<String> sudoProducts
			)
	{
		// Decision order per product: a UsesSudo flag with a value, then UsesSudo with no value,
		// then a panel declaration. Blank or null names are skipped and logged.
		for (String selectedProduct : selectedProducts)
		{
			String product = selectedProduct;
			if (product != null && !product.trim().isEmpty())
			{
				boolean usesSudo = false;
				String productFlags = productProps.getProductFlags(product);
				if (productFlags != null && !productFlags.trim().isEmpty())
				{
					final String value = InstallerProductFlags.getVal(
							productFlags, SUDO_FLAG_NAME
							);
					if (value != null && !value.trim().isEmpty())
					{
						// Boolean.parseBoolean gives true only for "true" in any case; every other
						// value counts as no sudo.
						usesSudo = Boolean.parseBoolean(value);
					}
					else
					// no value for flag, fall back to old behaviour.
					{
						// This is a plain substring test, so any occurrence of UsesSudo in the
						// flag string counts.
						if (productFlags.indexOf(SUDO_FLAG_NAME) > -1) // product
																		// has
																		// UsesSudo
																		// flag
																		// with
																		// no
																		// value
																		// ->
																		// defaults
																		// to
																		// true.
						{
							usesSudo = true;
							DebugLog
									.debug(
											5,
											"IT.ITSCP> Product " + product
													+ " has flag '"
													+ SUDO_FLAG_NAME
													+ "' with no value. Defaults to 'true'."
											);
						}
						else
						// product has no such flag, check whether it declares this panel
						{
							// Looks up "<product>/panels/InstallerToolsSudoConfigPanel", attribute
							// "class". It must equal this class's fully qualified name.
							final String panelClass = productProps
									.getProp(product + "/panels/" + this.getClass().getSimpleName(),
											"class"
											);
							if (panelClass != null
									&& panelClass.equals(this.getClass()
											.getName()))
							{
								DebugLog
										.debug(
												5,
												"IT.ITSCP> Product "
														+ product
														+ " has no flag '"
														+ SUDO_FLAG_NAME
														+ "', but declares panel "
														+ this.getClass()
																.getSimpleName()
														+ "."
												);
								usesSudo = true;
							}
						}
					}
				}
				else // product has no flags, check whether it declares this panel
				{
					final String panelClass = productProps
							.getProp(product + "/panels/" + this.getClass().getSimpleName(),
									"class"
									);
					if (panelClass != null
							&& panelClass.equals(this.getClass().getName()))
					{
						DebugLog
								.debug(
										5,
										"IT.ITSCP> Product "
												+ product
												+ " has no flags, but declares panel "
												+ this.getClass()
														.getSimpleName() + "."
										);
						usesSudo = true;
					}
					else
					{
						DebugLog.debug(9, "IT.ITSCP> Product " + product
								+ " has no flags.");
					}
				}

				if (usesSudo)
				{
					// Display names are collected, not product IDs, because they only feed the
					// panel text.
					sudoProducts.add(productProps
							.getProductDisplayName(product));
				}
			}
			else
			{
				DebugLog.debug(3, "IT.ITSCP> Remote product name is missing.");
			}
		}
	}

	/**
	 * Checks whether the sudo superuser command and its password have already
	 * been set in WrappedDefaults' global variables.
	 * 
	 * @return <code>true</code> if the sudo superuser command and password
	 *         have been set; <code>false</code> otherwise.
	 */
	private boolean isSudoPasswordAlreadySet()
	{

		// WrappedDefaults is resolved by name at run time. If it is absent, or any reflection step
		// fails, the result is false and the panel is shown.
		try
		{
			/*
			 * No argument means it is loaded from the same class loader as this
			 * class, by default.
			 */
			final Class<?> objWrappedDefaultsClass = Class
					.forName("com.wm.distman.install.wrapper.WrappedDefaults");

			/*
			 * The superuser command named by
			 * WrappedDefaults.WFWK_SUPERUSERCMD_VAR must be "sudo".
			 */
			final Field objSudoCmdConst = objWrappedDefaultsClass
					.getField("WFWK_SUPERUSERCMD_VAR");
			// get(null) reads the static field. Its value is the name of the global variable, not
			// the command itself.
			final String strSudoCmd = (String) getGlobalVar((String) objSudoCmdConst
					.get(null));
			// Only the exact command "sudo" counts. Any other superuser command means the password
			// must be asked for.
			if (null == strSudoCmd || false == "sudo".equals(strSudoCmd))
			{
				return false;
			}

			/* Check to see if a sudo password has been stored. */
			final Field objSudoPassConst = objWrappedDefaultsClass
					.getField("WFWK_PASSWORD_VAR");
			final String strSudoPassword = (String) getGlobalVar((String) objSudoPassConst
					.get(null));
			// Only null is rejected here, so a stored empty string still counts as set.
			if (null == strSudoPassword)
			{
				return false;
			}

			m_strSudoPassword = strSudoPassword;
			setGlobalVar(SUDO_PAROLA_VAR, m_strSudoPassword);

			return true;
		}
		catch (final ClassNotFoundException ex)
		{
			DebugLog.debug(16, "Class not found: " + ex.getMessage());

		}
		catch (final SecurityException ex)
		{
			DebugLog.debug(16, "Security porblem: " + ex.getMessage());
		}
		catch (final NoSuchFieldException ex)
		{
			DebugLog.debug(16, "Could not find field: " + ex.getMessage());
		}
		catch (final IllegalAccessException ex)
		{
			DebugLog.debug(16, "Illegal access: " + ex.getMessage());
		}

		return false;
	}

	@Override
	public void executePanel(final boolean install)
	{
	}

	@Override
	public boolean endPanel(final boolean install, final boolean nextPressed)
	{
		// Picks the checkbox ID that beginPanel added for the same mode.
		final String comboIndexID = install ? USE_SUDO_CHECKBOX_ID
				: UNINSTALL_USE_SUDO_CHECKBOX_ID;
		// If the user pressed NEXT with the checkbox "Use sudo" checked, sudo
		// and the password are checked. Otherwise, we continue.
		if (nextPressed && getIndex(comboIndexID) == 0)
		{
			// If "sudo" is not installed, show an error message and return
			// false.
			if (!Utilities.isSudoInstalled())
			{
				if (install)
				{
					DistManGUIUtils
							.displayError(msg(
									ERROR_MISSING_SUDO,
									new String[] { msg(DESCR_INST_GUIDE_ID) }
									));
				}
				else
				{
					DistManGUIUtils
							.displayError(msg(
									ERROR_UNINSTALL_MISSING_SUDO,
									new String[] { msg(DESCR_INST_GUIDE_ID) }
									));
				}
				// Returning false keeps the user on this panel.
				return false;
			}
			else
			{
				// The panel is left only if the password validates.
				return setPassword(getText(SUDO_PAROLA_ID));
			}
		}

		return true;
	}

	/**
	 * Validates the sudo password and saves it as global variable, so it can
	 * be used later, e.g. to remove init.d startup scripts.
	 * 
	 * @param strPassword the entered sudo password
	 * @return <code>true</code> if password is valid. <code>false</code> if not.
	 */
	private boolean setPassword(final String strPassword)
	{
		if (null == strPassword)
		{
			DistManGUIUtils.displayError(msg(SUDO_PAROLA_ID)
					+ " must not be empty.");
			setGlobalVar(SUDO_PAROLA_VAR, null);
			return false;
		}
		if (false == isValidPassword(strPassword))
		{
			DistManGUIUtils.displayError(msg(SUDO_PAROLA_ID)
					+ " is not valid.");
			setGlobalVar(SUDO_PAROLA_VAR, null);
			return false;
		}

		m_strSudoPassword = strPassword;
		setGlobalVar(SUDO_PAROLA_VAR, m_strSudoPassword);
		return true;
	}

	/**
	 * Any IOException or ToolException from the validation counts as an invalid password.
	 */
	private boolean isValidPassword(final String strPassword)
	{
		try
		{
			return InstallerToolsFactory.getUnixTool(
					installerAccess).validateSudoPassword(strPassword);
		}
		catch (final IOException ex)
		{
			DebugLog.debug(13, "ITSC> [Exception]: " + ex.getMessage());
		}
		catch (final ToolException ex)
		{
			DebugLog.debug(13, "ITSC> [Exception]: " + ex.getMessage());
			DebugLog.printStackTrace(3, ex.getCause());
		}

		return false;
	}

	/**
	 * Only the install checkbox toggles the password field, and only while done is false. The
	 * result is always true.
	 */
	@Override
	public boolean actionPerformed(final String id, final Object event,
			final boolean install, final boolean done
			)
	{
		boolean enable = false;
		if (USE_SUDO_CHECKBOX_ID.equals(id) && done == false)
		{
			enable = (getIndex(id) != -1);
			if (enable == false)
			{
				setEnabled(SUDO_PAROLA_ID, false);
			}
			else
			{
				setEnabled(SUDO_PAROLA_ID, true);
			}
		}
		return true;
	}

	@Override
	public void installerExiting(final Object arg)
	{
		// Runs only if a password was obtained. "sudo -K" drops the cached sudo credentials.
		// Failures are just logged so the exit goes on.
		if (m_strSudoPassword != null)
		{
			try
			{
				InstallerToolsFactory.getTools(installerAccess)
						.getProcessHandler().execute("sudo -K", null);
			}
			catch (final IOException e)
			{
				DebugLog
						.debug(13,
								"ITSC> Cannot remove user's sudo timestamp. To clean up the terminal, execute the command: sudo -K"
								);
			}
			catch (final ToolException e)
			{
				DebugLog
						.debug(13,
								"ITSC> Cannot remove user's sudo timestamp. To clean up the terminal, execute the command: sudo -K"
								);
			}
		}
	}

}

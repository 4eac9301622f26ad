package com.zallador.install.tools;

import java.io.File;
import java.util.Vector;

public interface IVarsUpdater extends IVarsReplace {
	/**
	 * Redeclared because updaters keep file permissions by default.
	 */
	@Override
	void setKeepPermissions(boolean value);
	/**Updater should keep file permissions by default
	 * 
	 * @return
	 * @throws ToolException
	 */
	Vector<File> update() throws ToolException; 
}

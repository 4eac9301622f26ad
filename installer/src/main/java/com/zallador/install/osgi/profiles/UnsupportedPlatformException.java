/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.zallador.install.osgi.profiles;

public class UnsupportedPlatformException extends Exception
{
	private static final long serialVersionUID = 8938827096596673993L;

	public UnsupportedPlatformException(String msg)
	{
		super(msg);
	}
}

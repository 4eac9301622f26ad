package com.zallador.install.tools;

/**
 * Outcome of an Eclipse command: whether it succeeded, and its output and error text.
 */
public interface IEclipseCommandResults {
    public boolean isCommandSuccessful();

    public String getOutputResult();

    public String getErrorResult();
}

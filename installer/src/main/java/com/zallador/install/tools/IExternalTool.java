package com.zallador.install.tools;

/**
 * A tool shipped in a product jar, registered and loaded through ITools.
 */
public interface IExternalTool {
    /**
     * Runs the tool.
     * 
     * @return true when the tool succeeded.
     * @throws ToolException
     */
    public boolean execute() throws ToolException;
}

/*
 * Every getter declares ToolException, so callers must handle a tool that could not be built. Each
 * result is typed by an interface, which leaves the concrete tool class to the factory.
 */
package com.zallador.install.tools;

import com.wm.distman.install.IInstallerPanel;

/**
 * Tool getters of a factory made with one installer access; each call builds a new tool around
 * that access.
 */
public interface IInstallerToolsFactory {
    public IRcScriptTool getRcScriptTool(String strProductAbbreviation) throws ToolException;

    public IUnixTool getUnixTool() throws ToolException;

    public IUnixRegistryTool getUnixRegistryTool() throws ToolException;

    public IEnvironmentHelper getEnvironmentHelper() throws ToolException;

    public IEclipseHelper getEclipseHelper() throws ToolException;

    public IWinTool getWinTool() throws ToolException;

    public ITools getTools() throws ToolException;

    public IEquinoxP2Wrapper getEquinoxP2Wrapper() throws ToolException;

    public IEclipseP2Helper getEclipseP2Helper() throws ToolException;

    public IVarsSubstitute getVarsSubstitute() throws ToolException;

    public IVarsUpdater getVarsUpdater() throws ToolException;

    /**
     * The two overloads name the panel the manager works for, either by its class name or by the
     * panel object itself.
     */
    public IPortManager getPortManager(String panelClassName) throws ToolException;

    public IPortManager getPortManager(IInstallerPanel panel) throws ToolException;

    public IFileCopyTool getFileCopyTool() throws ToolException;
}

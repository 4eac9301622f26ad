package com.zallador.install.tools;

/**
 * Environment data of the installation: its location, instance number and java.
 */
public interface IEnvironmentHelper {
    public String getSAGLocation();

    public int getSAGInstanceNumber() throws ToolException;

    /**
     * @return the full path of the java executable, or "java" when none is known.
     */
    public String getJavaExecute();

    /**
     * @return the JRE library path(s) of this platform under jreRoot.
     */
    public String getJREPath(String jreRoot) throws ToolException;

    public void setGlobalVar(String var, Object val);

    public Object getGlobalVar(String var);
}

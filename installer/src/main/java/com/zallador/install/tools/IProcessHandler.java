package com.zallador.install.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a command and returns its exit code and output streams as a ProcessStatus. A password, when
 * given, is piped to the process's standard input.
 */
public interface IProcessHandler {
    /**
     * @deprecated Use {@link #execute(List, Map)} instead.
     */
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd, Map<String, String> env) throws IOException;

    public ProcessStatus execute(List<String> cmd, Map<String, String> env) throws IOException;

    /**
     * @deprecated Use {@link #execute(List, Map, String)} instead.
     */
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd, Map<String, String> env, String password) throws IOException;

    public ProcessStatus execute(List<String> cmd, Map<String, String> env, String password) throws IOException;

    /**
     * @deprecated Use {@link #execute(List, Map, File)} instead.
     */
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd, Map<String, String> env, File execDir) throws IOException;

    public ProcessStatus execute(List<String> cmd, Map<String, String> env, File execDir) throws IOException;

    /**
     * @deprecated Use {@link #execute(List, Map, String, File)} instead.
     */
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd, Map<String, String> env, String password, File execDir)
            throws IOException;

    /**
     * Runs cmd in execDir (the current directory when null), with env, when not empty, as the
     * whole environment of the process (this process's environment otherwise).
     */
    public ProcessStatus execute(List<String> cmd, Map<String, String> env, String password, File execDir)
            throws IOException;

    public ProcessStatus execute(String cmd, String[] env) throws IOException;

    /**
     * Like execute, but the output is not written to the log.
     */
    public ProcessStatus executeNoDump(String[] arrCmd, String[] env, File execDir) throws IOException;
}

package com.zallador.install.tools;

/**
 * Thrown when an executed command ends with a non-zero exit code. Keeps that code and the
 * status of the process, whose streams tell why it failed.
 */
public class ExecutionException extends Exception {

    private static final long serialVersionUID = -2711412866493095613L;

    private final int errorCode;
    private final ProcessStatus processStatus;

    public ExecutionException(String strMessage, int errorCode, ProcessStatus processStatus) {
        super(strMessage);
        this.errorCode = errorCode;
        this.processStatus = processStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ProcessStatus getProcessStatus() {
        return processStatus;
    }
}

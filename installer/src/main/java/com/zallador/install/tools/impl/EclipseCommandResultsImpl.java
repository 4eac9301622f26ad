package com.zallador.install.tools.impl;

import com.zallador.install.tools.IEclipseCommandResults;
import com.zallador.install.tools.ProcessStatus;

/**
 * Maps an Eclipse command's process status to a success flag, exposing its output and error
 * streams.
 */
public class EclipseCommandResultsImpl implements IEclipseCommandResults {

    private static final String SUCCESS = "Command completed successfully";

    /**
     * Result flag to contain result if the Eclipse command has been successful.
     */
    private boolean isCommandSuccessful;
    
    /**
     * ProcessStatus.
     */
    private ProcessStatus status;

    /**
     * Build the new instance based on the input process status. Process status
     * contains output and result of operation.
     * @param status to which we will map the results
     */
    public EclipseCommandResultsImpl(ProcessStatus status) {
        this.status = status;

        // A non-zero exit code leaves the flag false. status is dereferenced here, so it must not
        // be null at construction.
        if (status.getExitCode() == 0) {
            String outputResult = getOutputResult();
            if (outputResult != null) {
                // The success text is checked first: output containing both it and "Exception"
                // counts as success. Null output with exit code 0 also counts as success.
                if (outputResult.contains(SUCCESS)) {
                    isCommandSuccessful = true;
                } else if (outputResult.contains("Exception")) {
                    // Exit code 0 does not guarantee success: an exception in
                    // the output is treated as a failure.
                    isCommandSuccessful = false;
                } else {
                    isCommandSuccessful = true;
                }
            } else {
                isCommandSuccessful = true;
            }
        }
    }

    @Override
    public boolean isCommandSuccessful() {
        return isCommandSuccessful;
    }

    @Override
    public final String getOutputResult() {
        if (status == null) {
            return null;
        }
        return status.getOutputStreamMsg();
    }

    @Override
    public final String getErrorResult() {

        if (status == null) {
            return null;
        }

        return status.getErrorStreamMsg();
    }
}

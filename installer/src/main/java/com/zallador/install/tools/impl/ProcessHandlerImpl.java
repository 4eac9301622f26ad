package com.zallador.install.tools.impl;

import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class for execution and handling of process. A process cannot be relied as
 * working correctly even if its return code is 0. It needs also to pass the
 * analysis of the out and err streams. That is why those streams get a solid
 * status. The out and err streams are redirected either to temporary files or
 * to ByteArrayOutputStream, in which case the data goes in the memory of the
 * heap.
 */
public class ProcessHandlerImpl implements IProcessHandler {

    /**
     * 20 * 60 = 1200 cycles.
     */
    public final static int PROCESS_TIMEOUT_CYCLES = 20 * 60;

    /** The last status of the exectute calls. */
    private static ProcessStatus mobjLastProcessStatus;

    /**
     * If the file stream is used, we store its content when we need it
     * afterwards.
     */
    private File outFile, errFile;

    /** Password for the sudo. */
    private String password;

    /**
     * Flag determining if the input streams are redirected to a file.
     */
    private boolean useFileStreamsToLog;

    /**
     * On by default: in file mode, both temp files go to the debug log after every wait.
     */
    private boolean isDumpStandartdLog = true;

    /**
     * Called only right after mobjLastProcessStatus has been assigned, so it is not null here.
     */
    private static void dumpLastProcessStatus() {
        try {
            String str = Utilities.readStreamToString(mobjLastProcessStatus
                    .getOutputStream());
            DebugLog.debug(15, "OutputStream: " + str);

            str = Utilities.readStreamToString(mobjLastProcessStatus
                    .getErrorStream());
            DebugLog.debug(15, "ErrorStream: " + str);
        } catch (IOException e) {
            DebugLog.debug(16,
                    "Exception during read stream: " + e.getMessage());
        }
    }

    /**
     * Only the first "-password" counts, and every occurrence of the following token is replaced,
     * even inside other words. Example: "t -password ab -x cab" becomes "t -password <secret> -x
     * c<secret>". If "-password" is the last token, nextToken throws NoSuchElementException.
     */
    private String maskPassword(final String cmd) {
        StringTokenizer st = new StringTokenizer(cmd);

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if ("-password".equals(token)) {
                token = st.nextToken();
                return cmd.replace(token, "<secret>");
            }
        }
        return cmd;
    }

    /**
     * Dumps a line to the debug output.
     *
     * @param line
     *            Is the line to dump.
     */
    private void dumpLine(final ByteArrayOutputStream line) {
        String str = new String(line.toByteArray(), Charset.defaultCharset());
        if ("\n".equals(str) || "\r".equals(str)) {
            // Do not dump EOLs.
        } else {
            DebugLog.debug(DebugLog.getDebugLevel(), "PH_IT> " + str);
        }
    }

    /**
     * Reads out the data from an input stream to the buffer.
     *
     * @param source
     *            The source input stream.
     * @param dest
     *            Is the destination if fileStreams are used.
     * @param booDump2Log
     *            Flag determining if logging should be performed.
     * @param line
     *            Is the buffer for the line.
     * @return Returns the full line as queued to the given buffer.
     * @throws IOException
     *             if something goes wrong with the IO.
     */
    private ByteArrayOutputStream readOut(final InputStream source,
            final OutputStream dest, boolean booDump2Log,
            ByteArrayOutputStream line) throws IOException {
        // Reads only the bytes that are available now, so the poll loop never blocks here. The
        // caller must keep the returned buffer, because it is replaced after each line end.
        int c = 0;
        while (source.available() > 0) {
            c = source.read();
            if (dest != null) {
                // Every byte is copied to dest, even when logging is off.
                dest.write(c);
            }
            if (booDump2Log) {
                if ((c != '\n') && (c != '\r')) {
                    line.write(c);
                } else {
                    // Each CR or LF on its own ends a line, so a CRLF pair gives a line and then
                    // an empty one.
                    dumpLine(line);
                    line = new ByteArrayOutputStream();
                }
            }
        }
        return line;
    }

    private ProcessStatus waitForNoDump(Process process) throws IOException {
        return waitFor(process, false);

    }

    /**
     * Provides the control over the process status. Waits for the process to
     * finish and packs the result.
     *
     * @param p
     *            Is the process to wait.
     * @param booDump2Log
     *            Flag determining if the output lines are dumped to the log.
     * @return The process status with all valid informations.
     * @throws IOException
     *             if something goes wrong with the IO.
     */
    private ProcessStatus waitFor(Process p, boolean booDump2Log)
            throws IOException {
        // Polls until exitValue succeeds. The loop has no upper bound; only exit or an interrupt
        // ends it.
        boolean isRunning = true;
        int exitCode = 0;
        InputStream pOut = new BufferedInputStream(p.getInputStream());
        InputStream pErr = new BufferedInputStream(p.getErrorStream());
        OutputStream out = null;
        OutputStream err = null;
        InputStream processOut = null, processErr = null;

        // Initialize the IO streams.
        try {
            if (useFileStreamsToLog && outFile != null && errFile != null) {
                out = new FileOutputStream(outFile);
                err = new FileOutputStream(errFile);
            } else {
                useFileStreamsToLog = false;
                out = new ByteArrayOutputStream();
                err = new ByteArrayOutputStream();
            }
        } catch (FileNotFoundException e) {
            DebugLog.debug(13,
                    "Cannot write to temp file: " + outFile.getAbsolutePath());
            // The switch to memory streams holds for all later calls on this instance, and
            // isUsingFileStreamsToLog reports it.
            useFileStreamsToLog = false;
            out = new ByteArrayOutputStream();
            err = new ByteArrayOutputStream();
        }

        // Create buffers for the lines.
        ByteArrayOutputStream outLine = null, errLine = null;
        if (booDump2Log) {
            outLine = new ByteArrayOutputStream();
            errLine = new ByteArrayOutputStream();
        }

        PrintWriter pIn = null;
        try {
            // Counts stderr bytes over all poll cycles, not only the current one.
            int count = 0;
            while (isRunning) {
                try {
                    // Read out put also to log, if any.
                    outLine = readOut(pOut, out, booDump2Log, outLine);

                    while (pErr.available() > 0) {
                        int c = pErr.read();
                        err.write(c);

                        // Dump a line to the debug output.
                        if (booDump2Log) {
                            if ((c != '\n') && (c != '\r')) {
                                errLine.write(c);
                            } else {
                                dumpLine(errLine);
                                errLine = new ByteArrayOutputStream();
                            }
                        }

                        if (password != null) {
                            count++;

                            // The password is sent once 9 bytes ("Password:".length()) have come
                            // on stderr, whatever those bytes say.
                            if (count >= "Password:".length()) {
                                // Handle stdin. Create on demand. Send the
                                // password to the stdin.
                                pIn = new PrintWriter(new OutputStreamWriter(
                                        p.getOutputStream(),
                                        Charset.defaultCharset()));
                                pIn.println(password);
                                pIn.flush();
                                // Closing stdin after the single send gives the process EOF after
                                // the password line.
                                pIn.close();
                                DebugLog.debug(15, "Password piped to stdin.");
                                // Clearing the field keeps the count check from sending again
                                // within this wait.
                                password = null; // Send the password only once!
                            }
                        }
                    }

                    // exitValue throws IllegalThreadStateException while the process runs. Output
                    // is read before this, so each cycle drains the streams first.
                    exitCode = p.exitValue();
                    DebugLog.debug("Exit code: " + exitCode);
                    isRunning = false;
                } catch (IllegalThreadStateException e) {
                    // This is the normal way: the process is not finished.
                    DebugLog.debug(16,
                            "Interrupt during read out: " + e.getMessage());
                    // Polls every 500 ms. An interrupt ends the wait.
                    Thread.sleep(500);
                }
            }
            // Flush the left char output resources.
            outLine = readOut(pOut, out, booDump2Log, outLine);
            errLine = readOut(pErr, err, booDump2Log, errLine);
        } catch (InterruptedException e) {
            DebugLog.debug(16,
                    "Exception during read out and err: " + e.getMessage());
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        } finally {
            password = null;
            // Output streams are closed before the temp files are dumped or reopened, so their
            // data is flushed to disk.
            closeStreams(pIn, pOut, pErr, out, err);
            if (booDump2Log) {
                dumpLogs(outLine, errLine);
            }
            boolean setByteArray = true;
            if (useFileStreamsToLog)
                try {
                    if (isDumpStandartdLog) {

                        Utilities.dumpFile(outFile);
                        Utilities.dumpFile(errFile);
                    }
                    setByteArray = false;
                } catch (FileNotFoundException e1) {
                    DebugLog.debug(13, "Exception during process status: "
                            + e1.getMessage());
                }

            // In file mode with the dump done or turned off, the result streams read the temp
            // files; otherwise they wrap the memory buffers.
            if (setByteArray) {
                processOut = new ByteArrayInputStream(
                        ((ByteArrayOutputStream) out).toByteArray());
                processErr = new ByteArrayInputStream(
                        ((ByteArrayOutputStream) err).toByteArray());
            } else {
                // The caller owns these streams. The next wait on this instance truncates the same
                // files, because FileOutputStream overwrites them.
                processOut = new FileInputStream(outFile);
                processErr = new FileInputStream(errFile);
            }
        }
        mobjLastProcessStatus = new ProcessStatus(exitCode, processOut,
                processErr);
        return mobjLastProcessStatus;
    }

    private void dumpLogs(ByteArrayOutputStream outLine,
            ByteArrayOutputStream errLine) {
        // Dump the lines left in the buffers.
        try {
            if (outLine != null) {
                dumpLine(outLine);
                outLine.close();
            }
        } catch (IOException e) {
            DebugLog.debug(13, "Exception during close stream outLine: "
                    + e.getMessage());
        }
        try {
            if (errLine != null) {
                dumpLine(errLine);
                errLine.close();
            }
        } catch (IOException e) {
            DebugLog.debug(13, "Exception during close stream errLine: "
                    + e.getMessage());
        }
    }

    private void closeStreams(PrintWriter pIn, InputStream pOut,
            InputStream pErr, OutputStream out, OutputStream err)
            throws IOException {
        if (pOut != null) {
            pOut.close();
        }
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            DebugLog.debug(13,
                    "Exception during close stream: " + e.getMessage());
        }
        if (pErr != null) {
            pErr.close();
        }
        try {
            err.flush();
            err.close();
        } catch (IOException e) {
            DebugLog.debug(13,
                    "Exception during close stream: " + e.getMessage());
        }
        if (pIn != null) {
            pIn.close();
        }
    }

    /**
     * Waits for a process that runs "sudo". It must deal with the fact that we
     * can send the wrong password to the stdin.
     * 
     * @param p
     *            Is the process to wait.
     * @param strPassword
     *            Is the password to send.
     * @return The process status with all valid information.
     * @throws ToolException
     *             if something goes wrong.
     */
    public static ProcessStatus waitForWrongPassword(Process p,
            final String strPassword) throws ToolException {
        // Static and unrelated to any instance password. It resets the shared last status first,
        // so a stale status is never reported while this runs.
        mobjLastProcessStatus = null;
        boolean isRunning = true;
        int exitCode = 0;

        InputStream pOut = new BufferedInputStream(p.getInputStream());
        InputStream pErr = new BufferedInputStream(p.getErrorStream());

        OutputStream out = null;
        ByteArrayOutputStream err = null;
        InputStream processOut = null, processErr = null;

        // Memory buffers only; temp files are never used here.
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();

        try {
            boolean booIsPasswordSent = false;
            while (isRunning) {
                PrintWriter pIn = null;
                try {
                    int c = 0;
                    while (pOut.available() > 0) {
                        c = pOut.read();
                        out.write(c);
                    }
                    while (pErr.available() > 0) {
                        c = pErr.read();
                        err.write(c);
                    }
                    // The whole stderr collected since the last send is lowercased, so "Password:"
                    // and "PASSWORD:" both match.
                    String str = new String(err.toByteArray(),
                            Charset.defaultCharset()).toLowerCase(Locale
                            .getDefault());
                    if (strPassword != null) {
                        if (str.indexOf("password:") >= 0) {
                            // Handle stdin. Create on demand.
                            pIn = new PrintWriter(new OutputStreamWriter(
                                    p.getOutputStream(),
                                    Charset.defaultCharset()));
                            pIn.println(strPassword);
                            pIn.flush();
                            DebugLog.debug(15, "Password piped to stdin.");
                            // A second prompt means the password was rejected.
                            if (booIsPasswordSent == true) {
                                byte[] byteArray = ((ByteArrayOutputStream) out)
                                        .toByteArray();
                                processOut = new ByteArrayInputStream(
                                        byteArray);
                                byteArray = err.toByteArray();
                                processErr = new ByteArrayInputStream(
                                        byteArray);
                                mobjLastProcessStatus = new ProcessStatus(
                                        exitCode, processOut, processErr);
                                dumpLastProcessStatus();

                                ToolException objToolException = new ToolException(
                                        new ExecutionException("Wrong Password",
                                                1, mobjLastProcessStatus));
                                throw objToolException;
                            }
                            booIsPasswordSent = true;
                            // A fresh buffer keeps the prompt that was already answered from
                            // matching on the next poll. The returned error stream thus holds only
                            // stderr after the last send.
                            err = new ByteArrayOutputStream();
                        }
                    }
                    exitCode = p.exitValue();
                    isRunning = false;
                } catch (IllegalThreadStateException e) {
                    DebugLog.debug(16,
                            "Exception during read output: " + e.getMessage());
                    Thread.sleep(500);
                } finally {
                    // Stdin is closed at the end of every cycle in which it was opened.
                    if (pIn != null) {
                        pIn.close();
                    }
                }
            }
            // Drains output that came after the exit.
            int c = 0;
            while (pOut.available() > 0) {
                c = pOut.read();
                out.write(c);
            }
            while (pErr.available() > 0) {
                c = pErr.read();
                err.write(c);
            }
        } catch (InterruptedException e) {
            DebugLog.debug(16, "Exception: " + e.getMessage());
        } catch (IOException e) {
            throw new ToolException(e);
        } finally {
            try {
                pOut.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                DebugLog.debug(16,
                        "Exception during close out: " + e.getMessage());
            }
            try {
                pErr.close();
                err.flush();
                err.close();
            } catch (IOException e) {
                DebugLog.debug(16,
                        "Exception during close err: " + e.getMessage());
            }
            byte[] byteArray = ((ByteArrayOutputStream) out).toByteArray();
            processOut = new ByteArrayInputStream(byteArray);
            byteArray = err.toByteArray();
            processErr = new ByteArrayInputStream(byteArray);
        }

        mobjLastProcessStatus = new ProcessStatus(exitCode, processOut,
                processErr);

        // Streams are logged only for a nonzero exit.
        if (exitCode != 0) {
            dumpLastProcessStatus();
        }
        return mobjLastProcessStatus;
    }

    /**
     * Constructor will execute just like all other processes. All commands that
     * are sent to the execute will be logged. No temp files are used for the
     * process outputs.
     */
    public ProcessHandlerImpl() {
        // No temp files; output stays in memory.
        this("", false);
    }

    /**
     * Constructor will execute just like all other processes. All commands that
     * are sent to the execute will be logged.
     *
     * @param useFileStreams
     *            If set to true, creates two temp files for storing the process
     *            outputs. These files can be accessed via
     *            {@link #getOutputFile()} and {@link #getErrorFile()} method
     *            calls correspondingly.
     */
    public ProcessHandlerImpl(boolean useFileStreams) {
        this("", useFileStreams);
    }

    /**
     * Constructor will execute just like all other processes. All commands that
     * are sent to the execute will be logged.
     *
     * @param prodName
     *            The product name. This parameter is used as a prefix for the
     *            temporary file names.
     */
    public ProcessHandlerImpl(String prodName) {
        // This constructor turns file streams on.
        this(prodName, true);
    }

    /**
     * Constructor will execute just like all other processes. All commands that
     * are sent to the execute will be logged.
     *
     * @param prodName
     *            The product name. This parameter is used as a prefix for the
     *            temporary file names.
     * @param useFileStreams
     *            If set to true, creates two temp files for storing the process
     *            outputs.
     */
    private ProcessHandlerImpl(String prodName, boolean useFileStreams) {
        useFileStreamsToLog = useFileStreams;
        // setProductName is final, so calling it from the constructor runs no subclass code.
        setProductName(prodName);
    }

    /**
     * Sets the product name. The name is used as a prefix for the temporary
     * file names.
     *
     * @param prodName
     *            The product name.
     */
    public final void setProductName(String prodName) {
        // Does nothing in memory mode. Each call makes a new file pair; older ones stay until the
        // JVM exits. Example: "IS" gives names like execIS123.out. The "exec" prefix meets
        // createTempFile's three-character minimum even for "". On failure the files stay null.
        if (useFileStreamsToLog) {
            try {
                outFile = File.createTempFile("exec" + prodName, ".out");
                errFile = File.createTempFile("exec" + prodName, ".err");
                outFile.deleteOnExit();
                errFile.deleteOnExit();
            } catch (IOException e) {
                DebugLog.debug(13,
                        "Cannot create temp file: " + e.getMessage());
            }
        }
    }

    /**
     * Provides the control over the process. Waits for the process to finish
     * and packs the result.
     * 
     * @param p
     *            Is the process to wait.
     * @return The process status with all valid information.
     * @see {@link ProcessHandlerImpl#waitFor(Process, boolean)}
     */
    public ProcessStatus waitFor(Process p) throws IOException {
        // Output lines go to the log only at debug level 19.
        boolean booDump2Log = DebugLog.getDebugLevel() == 19;
        return waitFor(p, booDump2Log);
    }

    /**
     * Returns the last process status as returned by the execute calls. We need
     * this method in order to have a possibility to access the process status
     * without throwing exception at the same time.
     * 
     * @return The last process status, or null if none is available.
     */
    public ProcessStatus getLastProcessStatus() {
        return mobjLastProcessStatus;
    }

    /**
     * Checks whether this
     * {@link ProcessHandlerImpl#ProcessHandlerImpl(boolean)} instance is using
     * file streams for dumping long messages to.
     * 
     * @return true if file streams are used to dump information to, false
     *         otherwise.
     */
    public boolean isUsingFileStreamsToLog() {
        return useFileStreamsToLog;
    }

    /**
     * Turning this on creates no temp files; setProductName does that while the flag is set.
     */
    public void setUsingFileStreamsToLog(boolean useFileStreamsToLog) {
        this.useFileStreamsToLog = useFileStreamsToLog;
    }

    /**
     * Returns the executable output as a file instance. If
     * {@link ProcessHandlerImpl#ProcessHandlerImpl(boolean)} with a false value
     * was previously called, this instance of the handler has never created the
     * output temporary file and the method will return null.
     * 
     * @return The executable output temporary file, or null if none was
     *         created.
     */
    public File getOutputFile() {
        return outFile;
    }

    /**
     * Returns the executable error output as a file instance. If
     * {@link ProcessHandlerImpl#ProcessHandlerImpl(boolean)} with a false value
     * was previously called, this instance of the handler has never created the
     * error output temporary file and the method will return null.
     * 
     * @return The executable error output temporary file, or null if none was
     *         created.
     */
    public File getErrorFile() {
        return errFile;
    }

    /**
     * {@inheritDoc}
     * 
     * @deprecated Use {@link #execute(List, Map)} instead.
     */
    @Override
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd, Map<String, String> env)
            throws IOException {
        return execute((List<String>) cmd, env, (String) null, (File) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessStatus execute(List<String> cmd, Map<String, String> env)
            throws IOException {
        return execute(cmd, env, (String) null, (File) null);
    }

    /**
     * {@inheritDoc}
     * 
     * @deprecated Use {@link #execute(List, Map, String)} instead.
     */
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd,
            Map<String, String> env, String password) throws IOException {
        return execute((List<String>) cmd, env, password, (File) null);
    }

    /**
     * {@inheritDoc}
     */
    public ProcessStatus execute(List<String> cmd, Map<String, String> env,
            String password) throws IOException {
        return execute(cmd, env, password, (File) null);
    }

    /**
     * {@inheritDoc}
     * 
     * @deprecated Use {@link #execute(List, Map, File)} instead.
     */
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd,
            Map<String, String> env, File execDir) throws IOException {
        return execute((List<String>) cmd, env, (String) null, execDir);
    }

    /**
     * {@inheritDoc}
     */
    public ProcessStatus execute(List<String> cmd, Map<String, String> env,
            File execDir) throws IOException {
        return execute(cmd, env, (String) null, execDir);
    }

    /**
     * {@inheritDoc}
     * 
     * @deprecated Use {@link #execute(List, Map, String, File)} instead.
     */
    @Deprecated
    public ProcessStatus execute(ArrayList<String> cmd,
            Map<String, String> env, String password, File execDir)
            throws IOException {
        return execute((List<String>) cmd, env, password, execDir);
    }

    /**
     * {@inheritDoc}
     */
    public ProcessStatus execute(List<String> cmd, Map<String, String> env,
            String password, File execDir) throws IOException {
        // Stored for waitFor, which pipes it to stdin. It is replaced on every call through this
        // path, null included.
        this.password = password;
        String[] tmpCmd = cmd.toArray(new String[cmd.size()]);
        String[] tmpEnv = null;
        // A null or empty map gives a null env array, so Runtime.exec passes on this JVM's
        // environment.
        if (env != null && !env.isEmpty()) {
            tmpEnv = Utilities.mapToArray(env);
        }
        ProcessStatus status = execute(tmpCmd, tmpEnv, execDir);
        return status;
    }

    /**
     * Executes the program with array of String command line. Delegates to
     * {@link #execute(String[], String[], File)} with null working directory.
     * 
     * @param cmd
     *            Is the command and has to be an executable. The data in the
     *            cmd should insure the executable is found by the operation
     *            system.
     * @param env
     *            The environment to define for the execution.
     * @return ProcessStatus for the process.
     * @throws IOException
     *             in case of execution exception.
     */
    public ProcessStatus execute(String[] cmd, String[] env) throws IOException {
        return execute(cmd, env, (File) null);
    }

    /**
     * Executes the program with array of String command line.
     * 
     * @param cmd
     *            Is the command and has to be an executable. The data in the
     *            cmd should insure the executable is found by the operation
     *            system.
     * @param env
     *            The environment to define for the execution.
     * @param execDir
     *            The home directory where the external process , whose command
     *            is to be executed is running. If value of this parameter is
     *            null, the subprocesse's home directory will be that of the
     *            current process.
     * @return ProcessStatus for the process.
     * @throws IOException
     *             in case of execution exception.
     */
    public ProcessStatus execute(final String[] cmd, String[] env, File execDir)
            throws IOException {
        return executeArrayCmd(cmd, env, execDir);
    }

    @Override
    public ProcessStatus execute(final String cmd,
            final String[] env) throws IOException {
        return execute(cmd, env, (File) null);
    }

    /**
     * Executes the String command line, prefixed with sudo if a password is
     * given.
     * 
     * @param strCmd
     * @param envArray
     * @param strPassword
     *            The sudo password, piped to the stdin of the process.
     * @return
     * @throws IOException
     */
    public ProcessStatus execute(final String strCmd, final String[] envArray,
            String strPassword) throws IOException {
        // sudo reads the password from stdin (-S) and prompts with "password:" (-p). That text is
        // 9 characters, matching the stderr byte count in waitFor. Example: "ls /root" becomes
        // "sudo -p password: -S ls /root".
        final String STR_STDIN = " -p password: -S";
        password = strPassword;
        String tmpCmd = strCmd;
        
        // An empty password adds no sudo prefix but is still stored, so waitFor sends an empty
        // line once 9 stderr bytes arrive.
        if (strPassword != null && ! "".equals(strPassword)) {// not null then replace string
                tmpCmd = "sudo" + STR_STDIN + " " + strCmd;
        }

        return execute(tmpCmd, envArray);
    }
    /**
     * Executes the program with String command line.
     *  
     * @param cmd
     *            Is the command and has to be an executable. The data in the
     *            cmd should insure the executable is found by the operation
     *            system.
     * @param env
     *            The environment to define for the execution.
     * @param execDir
     *            The home directory where the external process , whose command
     *            is to be executed is running. If value of this parameter is
     *            null, the subprocesse's home directory will be that of the
     *            current process.
     * @return The process status for the process.
     * @throws IOException
     *             if something goes wrong.
     */
    public ProcessStatus execute(final String cmd, String[] env, File execDir)
            throws IOException {
        Process process = null;
        try {
            // Mask the secret.
            String mCmd = maskPassword(cmd);

            // Only the masked command is logged.
            DebugLog.debug(15, "PH> Execute str cmd=" + mCmd);
            DebugLog.debug(15, "PH> Execute env=["
                    + (env != null ? Arrays.asList(env) : "null") + "]");
            DebugLog.debug(
                    15,
                    "PH> Execute execDir: "
                            + (execDir != null ? execDir.getAbsolutePath()
                                    : "null"));
            // A missing execDir silently falls back to the current working directory.
            if (execDir != null && execDir.exists()) {// use the parameter
                // Runtime.exec splits the string on whitespace, so quoted arguments containing
                // spaces are split apart.
                process = Runtime.getRuntime().exec(cmd, env, execDir);
            } else { // null or directory not exists.
                process = Runtime.getRuntime().exec(cmd, env);
            }
            // This path passes the password field as it stands.
            return waitFor(process);
        } finally {
            if (process != null) {
                // After a normal wait the process has already exited; destroy matters when waitFor
                // throws.
                process.destroy();
            }
        }
    }

    /**
     * Should be changed to use ProcessBuilder
     * 
     * @param arrstrCmd
     * @param env
     * @return
     * @throws IOException
     */
    public ProcessStatus executeArrayCmd(final String[] arrstrCmd,
            final String[] env) throws IOException {
        return executeArrayCmd(arrstrCmd, env, null);
    }

    /**
     * Should be changed to use ProcessBuilder
     *  
     * @param arrstrCmd
     *            Is the Array of String.
     * @param env
     *            The environment to define for the execution.
     * @param execDir
     *            The home directory where the external process , whose command
     *            is to be executed is running. If value of this parameter is
     *            null, the subprocesse's home directory will be that of the
     *            current process.
     * @return
     * @throws IOException
     */
    public ProcessStatus executeArrayCmd(final String[] arrstrCmd,
            final String[] env, File execDir) throws IOException {
        Process process = null;
        try {
            // Mask the secret.
            DebugLog.debug(15,
                    "PH> Execute arr cmd="
                            + Arrays.asList(Utilities
                                    .maskPasswordWithAsterisks(arrstrCmd)));
            DebugLog.debug(15, "PH> Execute env="
                    + "["
                    + (env != null ? Arrays.asList(env) : "null")
                    + "]");
            DebugLog.debug(
                    15,
                    "PH> Execute execDir: "
                            + (execDir != null ? execDir.getAbsolutePath()
                                    : "null"));
            if (execDir != null && execDir.exists()) {// use the parameter
                process = Runtime.getRuntime().exec(arrstrCmd, env, execDir);
            } else { // null or directory not exists.
                process = Runtime.getRuntime().exec(arrstrCmd, env);
            }
            return waitFor(process);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public ProcessStatus executeNoDump(final String[] arrCmd,
            final String[] env, File execDir) throws IOException {
        // A null command is logged and gives a null status instead of an exception, so callers
        // must check for null.
        if (arrCmd != null) {
            Process process = null;
            try {
                // Mask the secret.
                String[] arrMaskedCmd = Utilities.maskPassword(arrCmd);
                DebugLog.debug(15, "PH> Execute arr cmd="
                        + Arrays.asList(arrMaskedCmd));
                DebugLog.debug(15, "PH> Execute env="
                        + "["
                        + (env != null ? Arrays.asList(env) : "null")
                        + "]");
                DebugLog.debug(
                        15,
                        "PH> Execute execDir: "
                                + (execDir != null ? execDir.getAbsolutePath()
                                        : "null"));
                if (execDir != null && execDir.exists()) // use the parameter
                    process = Runtime.getRuntime().exec(arrCmd, env, execDir);
                else // null or directory not exists.
                    process = Runtime.getRuntime().exec(arrCmd, env);

                // Output lines are never sent to the log here, whatever the debug level.
                return waitForNoDump(process);
            } finally {
                if (process != null)
                    process.destroy();
            }
        } else {
            DebugLog.debug(15,
                    "PH>  CANNOT EXCECUTE NULL ARRAY COMMAND LINE in executeNoDump(...");
        }
        return null;
    }

    public void setDumpStandartLog(boolean isDumpEnabled) {
        // Applies only in file mode; the result streams still read the temp files.
        isDumpStandartdLog = isDumpEnabled;
    }
}

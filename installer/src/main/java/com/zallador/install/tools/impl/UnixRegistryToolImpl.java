package com.zallador.install.tools.impl;

import com.zallador.install.tools.ExecutionException;
import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IUnixRegistryTool;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs regutil and Argus utilities through generated /bin/sh scripts that first source sagenv.new
 * and export REGFILE. The exit code of the last command is kept in exitCode and returned by
 * getLastExitCode.
 */
public class UnixRegistryToolImpl implements IUnixRegistryTool {

    private int exitCode;

    private IInstallerAccess mobjInstallerAccess;
    private ITools tools;
    private boolean useOldSMH;
    /**
     * Registry file paths relative to the install dir. SMH is the default; CIM is used by
     * execArgusUtilCmd when Argus CIM is installed.
     */
    private enum REGFILE_PATH {
        SMH("/common/rgs/REGFILE"), CIM("/common/conf/regfile");
        private String regFilePath;
        private REGFILE_PATH(String path) {
            this.regFilePath = path;
        }
        public String getPath() {
            return regFilePath;
        }
    };
    /**
     * Construct the object.
     *
     * @param objInstallerAccess installer access
     */
    public UnixRegistryToolImpl(IInstallerAccess objInstallerAccess) {
        mobjInstallerAccess = objInstallerAccess;
        tools = new ToolsImpl(objInstallerAccess);
    }

    /**
     * Retrieve the value of the specified value key.
     *
     * @param strRegKey The value key.
     * @param strParam The parameter.
     * @return The value as a String.
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public String getValue(String strRegKey, String strParam) throws IOException, ExecutionException, ToolException {
        String strFilename = "get_reg_value.sh";
        String strRegUtilParams = "getvaluedata \"$1\" \"$2\"\n";
        // Index 1 stays empty because the execRegUtilCmd path writes the generated script path
        // there. The key and parameter then become $1 and $2 of the script, and every command
        // array below follows this layout.
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey, strParam};

        return execRegUtil(strFilename, strRegUtilParams, arrstrRegUtilCommand);
    }

    /**
     * exitCode is set before the check, so getLastExitCode reports a failing code too. The handler
     * must be a ProcessHandlerImpl because of the cast. Any non-zero exit is thrown with its
     * ProcessStatus attached.
     */
    private ProcessStatus execCmd(String[] arrstrCommand) throws ExecutionException, ToolException, IOException {
        IProcessHandler objProcessHandler = tools.getProcessHandler();
        ProcessStatus objProcessStatus = ((ProcessHandlerImpl)objProcessHandler).executeArrayCmd(arrstrCommand, null);
        exitCode = objProcessStatus.getExitCode();

        if (exitCode != 0) {
            throw new ExecutionException("ERROR RUNNING \"" + Utilities.arrayToString(arrstrCommand) + "\" ERROR CODE: " + exitCode, exitCode, objProcessStatus);
        }
        return objProcessStatus;
    }

    /**
     * Set the specified string value on the specified value key.
     *
     * @param strRegKey The value key.
     * @param strParam The parameter.
     * @param strValue The value to write to the value key
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public void setValue(String strRegKey, String strParam, String strValue) throws IOException, ExecutionException, ToolException {
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey, strParam, strValue};
        String strRegUtilParams = "setvaluedata \"$1\" \"$2\" \"$3\"\n ";
        String strFilename = "set_reg.sh";

        execRegUtil(strFilename, strRegUtilParams, arrstrRegUtilCommand);
    }

    /**
     * Uses the SAG location from the environment helper. If that throws ToolException, it uses the
     * parent of the installer's install dir, so "/opt/sag/IS" gives "/opt/sag".
     */
    private String getInstallDir() {
        try {
            return InstallerToolsFactory.getEnvironmentHelper(getInstallerAccess()).getSAGLocation();
        } catch (ToolException e) {
            e.printStackTrace();
        }
        return getInstallerAccess().getInstallDir().substring(0, getInstallerAccess().getInstallDir().lastIndexOf(File.separator));
    }
    
    /**
     * Delete the specified value from the specified value key.
     *
     * @param strRegKey The value key.
     * @param strParam The parameter.
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public void deleteValue(String strRegKey, String strParam) throws IOException, ExecutionException, ToolException {
        String strRegUtilParams = "deletevalue \"$1\" \"$2\"\n ";
        String strFilename = "remove_reg_value.sh";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey, strParam};

        execRegUtil(strFilename, strRegUtilParams, arrstrRegUtilCommand);
    }

    private String execRegUtil(String strFilename, String strRegUtilParams, String[] arrstrRegUtilCommand) throws IOException, ExecutionException, ToolException {
        ProcessStatus objProcessStatus = execRegUtilCmd(strFilename, strRegUtilParams, arrstrRegUtilCommand);
        exitCode = objProcessStatus.getExitCode();
        // -113 is the status execRegUtilCmd returns when sagenv.new is absent. No process ran, so
        // null is returned and the null streams are never read.
        if (exitCode == -113){
            return null;
        }
        String strOutput = tools.readStreamToString(objProcessStatus.getOutputStream());

        if (exitCode != 0) {
            String strError = "Exit code: " + exitCode + "\r\n" + "Output:" + strOutput + "\r\n" + "ErrorOutput:" + tools.readStreamToString(objProcessStatus.getErrorStream());
            DebugLog.debug(13, strError);
        }

        return strOutput;
    }

    /**
     * The script is passed to /bin/sh as an argument, so unlike execArgusUtilCmd no chmod is run.
     */
    private ProcessStatus execRegUtilCmd(String strFilename, String strRegUtilParams, String[] arrstrRegUtilCommand) throws IOException, ExecutionException, ToolException {
        PrintWriter objPrintWriter;
        String strCmd;
        String strSagEnvHome = getInstallDir();
        // Both a null reference and the text "null" in any case, ignoring surrounding spaces,
        // count as a missing install dir.
        if (strSagEnvHome == null || "null".equalsIgnoreCase(strSagEnvHome.trim())) {
            throw new ToolException("Missing Install Dir");
        }
        File sagEnv = new File(strSagEnvHome + File.separator + "sagenv.new");

        // A missing sagenv.new is reported as status -113 with null streams rather than an
        // exception. Callers must test for it before touching the streams.
        if (!sagEnv.exists()) {
            return new ProcessStatus(-113, null, null);
        }

        // With an empty install dir, REGFILE and the regutil path fall back to $SAG. The
        // sagenv.new test and source lines still use the empty prefix.
        String sagVar = strSagEnvHome.length() > 0? strSagEnvHome:"$SAG";
        // The script checks sagenv.new again when it runs. If the file is gone by then, it only
        // echoes an error, and the script exits with status 0. Arguments arrive quoted as "$1",
        // "$2" and "$3", so values with spaces stay single arguments.
        strCmd = "#!/bin/sh\n"+
                 "if [ -f " + strSagEnvHome + "/sagenv.new ]; then\n" +
                 ". " + strSagEnvHome + "/sagenv.new > /dev/null " + '\n' +
                 "REGFILE=" + sagVar + "/common/rgs/REGFILE \n" +
                 "export REGFILE \n" +
                 sagVar + "/common/arg/bin/regutil " + strRegUtilParams +
                 "else\n" +
                 "echo \"ERROR: NO " + strSagEnvHome + "/sagenv.new\"\n" +
                 "fi\n";

        // The file name becomes the temp-file prefix, and createTempFile needs at least three
        // characters there. A null suffix yields ".tmp".
        File objFile = File.createTempFile(strFilename, null);

        // At debug level 15 or above the script is left on disk after the run.
        if (DebugLog.getDebugLevel() < 15) {
            objFile.deleteOnExit();
        }

        try (PrintWriter outFilePrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(objFile)))) ){
        	objPrintWriter = outFilePrintWriter;
        	objPrintWriter.print(strCmd);
        	objPrintWriter.flush();
        }
        
        // The caller's array is changed in place, so it must have a slot at index 1.
        arrstrRegUtilCommand[1] = objFile.getAbsolutePath();

        // A non-zero exit throws here, so the delete below is skipped. Below level 15 the
        // deleteOnExit registered earlier still removes the file when the JVM exits.
        ProcessStatus execCmd = execCmd(arrstrRegUtilCommand);

            // Clean up the temporary file created
        if (DebugLog.getDebugLevel() < 15 && !objFile.delete()) {
            objFile.deleteOnExit();
        }

        return execCmd;
    }

    /**
     * Get the installer access object.
     *
     * @return The installer access object.
     */
    private IInstallerAccess getInstallerAccess() {
        return mobjInstallerAccess;
    }

    /**
     * Set the installer access object.
     *
     * @param objInstallerAccess The installer access object.
     */
    public void setInstallerAccess(IInstallerAccess objInstallerAccess) {
        mobjInstallerAccess = objInstallerAccess;
    }

    /**
     * Create a key on a well known name.
     *
     * @param strRegKey The key name.
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public void createKey(String strRegKey) throws IOException, ExecutionException, ToolException {
        String strRegUtilParams = "create \"$1\" \n ";
        String strFilename = "create_reg.sh";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey};

        execRegUtil(strFilename, strRegUtilParams, arrstrRegUtilCommand);
    }

    /**
     * Delete a key from a well known name.
     *
     * @param strRegKey The key name.
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public void deleteKey(String strRegKey) throws IOException, ExecutionException, ToolException {
        String strRegUtilParams = "delete \"$1\" \n ";
        String strFilename = "delete_reg_key.sh";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey};

        execRegUtil(strFilename, strRegUtilParams, arrstrRegUtilCommand);
    }

    /**
     * Test if the key name exists.
     *
     * @param strRegKey The key name.
     * @return True if the key exists, false if not.
     * @throws IOException On IO error.
     * @throws ToolException If custom tool operation failed
     */
    public boolean existsKey(String strRegKey) throws IOException, ToolException {
        // A non-zero exit, the -113 status for a missing sagenv.new, and an ExecutionException all
        // give false. A ToolException for a missing install dir still propagates.
        ProcessStatus ps;
        String strRegUtilParams = "exists \"$1\" \n ";
        String strFilename = "exists_reg_key.sh";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey};

        try {
            ps = execRegUtilCmd(strFilename, strRegUtilParams, arrstrRegUtilCommand);
            if (ps.getExitCode() != 0)
                return false;
        } catch (ExecutionException e) {
            DebugLog.debug(13, "URT> Could not execute command.\nReason: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Return a list of key names under the specified key name.
     *
     * @param strRegKey The key name.
     * @return An array of key names.
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public String[] listKeyNames(String strRegKey) throws IOException, ExecutionException, ToolException {
        String strRegUtilParams = "enumkeys \"$1\" \n ";
        String strFilename = "enum_reg_key.sh";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey};

        return execRegUtilListResult(strRegUtilParams, strFilename, arrstrRegUtilCommand);
    }

    /**
     * List all the value names under the specified key.
     *
     * @param strRegKey The key name.
     * @return An array of value names.
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public String[] listValueNames(String strRegKey) throws IOException, ExecutionException, ToolException {
        String strRegUtilParams = "enumvaluenames \"$1\" \n";
        String strFilename = "enum_value_names.sh";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegKey};

        return execRegUtilListResult(strRegUtilParams, strFilename, arrstrRegUtilCommand);
    }

    /**
     * regutil exit code 3 is treated as an empty list; any other execution failure is rethrown.
     */
    private String[] execRegUtilListResult(String strRegUtilParams, String strFilename, String[] arrstrRegUtilCommand) throws IOException, ExecutionException, ToolException {
        ProcessStatus objProcessStatus = null;

        try {
            objProcessStatus = execRegUtilCmd(strFilename, strRegUtilParams, arrstrRegUtilCommand);
            exitCode = objProcessStatus.getExitCode();
            if (exitCode == -113) {
                return new String[0];
            }

            return readLinesToStringArray(objProcessStatus.getOutputStream());
        }
        catch (ExecutionException e) {
            objProcessStatus = e.getProcessStatus();
            if (objProcessStatus != null && objProcessStatus.getExitCode() == 3) {
                return new String[0];
            } else {
                throw e;
            }
        }
    }

    /**
     * An IOException mid-read is logged, and the lines read so far are returned. Bytes are decoded
     * with the platform default charset.
     */
    private String[] readLinesToStringArray(InputStream objInputStream) {
        List<String> objArrayList = new ArrayList<>();

        try (BufferedReader objInBufferedReader = new BufferedReader(new InputStreamReader(objInputStream))){
            String str;
            while ((str = objInBufferedReader.readLine()) != null) {
                objArrayList.add(str);
            }
        } catch (IOException e) {
            DebugLog.debug(13, "URT> Could read file.\nReason: " + e.getMessage());
        }

        return objArrayList.toArray(new String[objArrayList.size()]);
    }

    /**
     * Import a regutil file into registry.
     *
     *
     * @param strRegUtilFilename The registry util file name.
     * @return The output of the command
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public String importRegUtilFile(String strRegUtilFilename) throws IOException, ExecutionException, ToolException {
        String strFilename = "import_reg.sh";
        // No subcommand is given here; regutil gets -f with the file as $1.
        String strRegUtilParams = "-f \"$1\"\n";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strRegUtilFilename};

        return execRegUtil(strFilename, strRegUtilParams, arrstrRegUtilCommand);
    }

    /**
     * Import a argus cfg file into registry.
     *
     *
     * @param strConfigFilename The argus config file name.
     * @param useOldSMH - working with older installer
     * @return The output of the command
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public String importArgusConfigFile(String strConfigFilename, boolean useOldSMH) throws IOException, ExecutionException, ToolException {
        // The flag is stored in a field, so it also governs later direct calls to execArgusUtil
        // and execArgusUtilCmd.
        this. useOldSMH = useOldSMH;
        String strFilename = "import_cfg.sh";
        String strRegUtilParams = "input_file=\"$1\" overwrite=yes\n";
        String[] arrstrRegUtilCommand = {"/bin/sh", "", strConfigFilename};

        return execArgusUtil("argcfg", strFilename, strRegUtilParams, arrstrRegUtilCommand);
    }
    /**
     * Import a argus cfg file into registry.
     *
     *
     * @param strConfigFilename The argus config file name.
     * @return The output of the command
     * @throws IOException On IO error.
     * @throws ExecutionException If the process is not able to execute.
     * @throws ToolException If custom tool operation failed
     */
    public String importArgusConfigFile(String strConfigFilename) throws IOException, ExecutionException, ToolException {
        return importArgusConfigFile(strConfigFilename, false);
    }

    /**
     * Returns null for -113. Otherwise returns the plain output, or, for a non-zero code, a text
     * combining exit code, output and error output. At debug level 9 or above, execArgusUtilCmd
     * has already logged both streams.
     */
    public String execArgusUtil(String strArgusUtilName, String strFilename, String strParams,
                                         String[] arrstrUtilCommand) throws IOException, ExecutionException, ToolException {
        ProcessStatus objProcessStatus = execArgusUtilCmd(strArgusUtilName, strFilename, strParams, arrstrUtilCommand);
        exitCode = objProcessStatus.getExitCode();
        if (exitCode == -113){
            return null;
        }

        String strOutput = tools.readStreamToString(objProcessStatus.getOutputStream());
        String strError = strOutput;
        if (exitCode != 0) {
            strError = "Exit code: " + exitCode + "\r\n" + "Output:" + strOutput + "\r\n" +
                    "Error output:" + tools.readStreamToString(objProcessStatus.getErrorStream());
            DebugLog.debug(13, strError);
        }
        return strError;
    }

   /**
    * The Argus CIM check is made only when useOldSMH is false. With CIM, a missing install dir is
    * an error and sagenv.new is optional. Without CIM, a missing install dir falls back to the
    * installer's install dir, and a missing sagenv.new gives -113.
    */
   public ProcessStatus execArgusUtilCmd(String strArgusUtilName, String strFilename, String strParams,
                                                    String[] arrstrRegUtilCommand) throws IOException, ExecutionException, ToolException {
        String strRefFilePath, strArgLib, strArgBin, strCmd;
        String strCommonLib = "/common/lib";
        String strSagEnvHome = getInstallDir();
        DebugLog.debug(16, "UnixRegistryToolImpl.execArgusUtilCmd strSagEnvHome= " + strSagEnvHome);

        boolean isArgusCIMInstalled = false;
        if (!useOldSMH){
            isArgusCIMInstalled = tools.isArgusCIMInstalled();
        }
        
        if (strSagEnvHome == null || "null".equalsIgnoreCase(strSagEnvHome.trim())) {
            if (isArgusCIMInstalled) {
                throw new ToolException("Missing Install Dir");
            } else {
                strSagEnvHome = getInstallerAccess().getInstallDir();
            }
        }
        File sagEnv = new File(strSagEnvHome + File.separator + "sagenv.new");
        if (!isArgusCIMInstalled && !sagEnv.exists()) { // with Argus CIM, the sagenv file is not required
            return new ProcessStatus(-113, null, null);
        }

        strArgLib = "/common/arg/lib";
        strRefFilePath = REGFILE_PATH.SMH.getPath();
        strArgBin = "/common/arg/bin/";
        // CIM paths are built as install dir + separator + CIM home. With "/opt/sag" and a home of
        // "arg", the library path is "/opt/sag/arg/lib".
        if (isArgusCIMInstalled) {
            String strArgHome = tools.getArgusCIMHome();
            strArgLib = File.separator + strArgHome + "/lib";
            strRefFilePath = REGFILE_PATH.CIM.getPath();
            strArgBin = File.separator + strArgHome + "/bin/";
        }
        // With CIM, the utility runs whether or not sagenv.new exists, and sagenv.new is sourced
        // only if present. Without CIM, a missing sagenv.new makes the script echo an error and
        // exit with status 0.
        strCmd = "#!/bin/sh\n"+
                 "if " + (isArgusCIMInstalled ? "true" : "[ -f " + strSagEnvHome + "/sagenv.new ]") + "; then\n" +
                 "[ ! -f " + strSagEnvHome + "/sagenv.new ] || . " + strSagEnvHome + "/sagenv.new > /dev/null " + '\n' +
                 "REGFILE=" + strSagEnvHome + strRefFilePath + " \n" +
                 "export REGFILE \n" +
                 "LD_LIBRARY_PATH="+strSagEnvHome + strCommonLib+":"+strSagEnvHome + strArgLib + ":$LD_LIBRARY_PATH \n" +
                 "export LD_LIBRARY_PATH \n" +
                 strSagEnvHome + strArgBin + strArgusUtilName + " " + strParams +
                 "else\n" +
                 "echo \"ERROR: NO " + strSagEnvHome + "/sagenv.new\"\n" +
                 "fi\n";

        // The debug threshold here is 9, not the 15 used by execRegUtilCmd.
        File objFile = File.createTempFile(strFilename, null);
        if (DebugLog.getDebugLevel() < 9) {
            objFile.deleteOnExit();
        }

        PrintWriter objPrintWriter;
        try (PrintWriter outFilePrintWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(objFile)))){
        	objPrintWriter = outFilePrintWriter;
        	objPrintWriter.print(strCmd);
            objPrintWriter.flush();
        }
        
        String strFullFilename = objFile.getAbsolutePath();

        // Set the script to runnable.
        String[] arrstrCommand = {"chmod", "a+x", strFullFilename};

        execCmd(arrstrCommand);
        // The script path goes into index 1 of the caller's array, which is changed in place.
        arrstrRegUtilCommand[1] = strFullFilename;

        ProcessStatus objProcessStatus = execCmd(arrstrRegUtilCommand);
        if (DebugLog.getDebugLevel() < 9) {
            if (!objFile.delete()) {
                objFile.deleteOnExit();
            }
        } else {
            // At debug level 9 or above the script is kept, and both streams are logged and
            // handed on to the caller.
            String strOutput = tools.readStreamToString(objProcessStatus.getOutputStream());
            String strError = tools.readStreamToString(objProcessStatus.getErrorStream());
            DebugLog.debug(13, "Output of executed: " + strFullFilename + " params:" + strParams + strOutput);
            DebugLog.debug(13, "ErrorOutput of executed: " + strFullFilename + " params:" + strParams + strError);
            objProcessStatus = new ProcessStatus(objProcessStatus.getExitCode(),
                    new ByteArrayInputStream(strOutput.getBytes()), new ByteArrayInputStream(strError.getBytes()));
        }
        return objProcessStatus;
    }

    /**
     * Returns the code of the last command run by this instance, or -113; a chmod run can also set
     * it. The field is shared, so the value belongs only to the most recent call.
     */
    public int getLastExitCode() {
        return exitCode;
    }
}

/*
 * Generates shell commands rather than running them, writing install, link, start, stop and
 * removal steps for init scripts on several Unix flavours to the PrintWriter given to
 * setOutputStream. Commands passed through the single-string storeToOutputStream are wrapped in
 * echo lines and append their output to a log file. On Linux, Solaris and HP-UX, daemons get S and
 * K links in the rc level directories. On AIX they instead get mkitab and rmitab commands, driven
 * by a static cache of /etc/inittab run levels that is updated after each add. setOutputStream
 * must be called before any method that writes, because the writer field starts as null.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.IRcScriptTool;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Per-instance state holds the output writer, product abbreviation, log path and init-directory
 * settings. The inittab cache and the test-mode flag are static, so all instances share them.
 */
public class ShellGenRcScriptToolImpl implements IRcScriptTool
{
    private static final String ID = ShellGenRcScriptToolImpl.class.getSimpleName();
    private static final String DEFAULT_LOG_FILE_NAME = "installerShellScripts.log";
    private static final String INITTAB_FILE_NAME = "/etc/inittab";
    /**
     * When true, the install directory, log directory and log file name use fixed values and
     * ignore the installer access object.
     */
    private static boolean      mbooIsTestMode = false;
    
    /**
     * getDefaultInitDir returns the AIX and HP-UX constants whatever mstrDefaultInitDir holds, so
     * only this Linux value can be overridden.
     */
    static final String LNX_DEFAULT_INIT_DIR = "/etc/init.d";
    static final String AIX_DEFAULT_INIT_DIR = "/etc";
    static final String HPUX_DEFAULT_INIT_DIR = "/sbin/init.d";
    
    
    /**
     * The three print helpers send the message to DebugLog with the class simple name as a prefix,
     * each at its own DebugLog level.
     */
    private static void printError(String errMsg)
    {
        DebugLog.debug(12, ID + "> " + errMsg);
    }
    
    private static void printWarning(String errMsg)
    {
        DebugLog.debug(13, ID + "> " + errMsg);
    }
    
    
    private static void printDebug(String errMsg)
    {
        DebugLog.debug(16, ID + "> " + errMsg);
    }
    
    /**
     * Maps an inittab identifier (the first field of a line) to its run-levels field (the second
     * field). It is filled lazily from /etc/inittab and extended by createAixDaemonLinks.
     */
    private static HashMap<String, String> mhtInittable = new HashMap<String, String>();
    
    /**
     * Contains the name of the AIX Start script in the inittab table.
     */
    private String mstrAixInitTabKey;
    
    /**
     * Used only when the platform is neither AIX nor HP-UX.
     */
    private String mstrDefaultInitDir = LNX_DEFAULT_INIT_DIR;
    
    /**
     * Filled lazily by getLogFileName and kept after that.
     */
    private String mstrLogFileName;
    
    private String mstrProductAbbreviation;
    
    private IInstallerAccess mobjInstallerAccess;
    
    /**
     * Receives every generated script line; stays null until setOutputStream is called.
     */
    private PrintWriter mobjPrintWriter;
    
    public ShellGenRcScriptToolImpl(IInstallerAccess objInstallerAccess, String strProductAbbreviation)
    {
        mstrProductAbbreviation = strProductAbbreviation;
        mobjInstallerAccess = objInstallerAccess;
    }
    
    /**
     * The file is reloaded whenever the map is empty, so a missing or entry-less inittab is read
     * again on every call.
     */
    private static HashMap<String, String> getInittab()
    {
    
        if (mhtInittable.isEmpty())
        {
            loadInittable();
        }
    
        return mhtInittable;
    
    }
    
    /**
     * For AIX. Loads information about the AIX daemons in the inittab table.
     */
    private static void loadInittable()
    {
        mhtInittable.clear();
    
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(INITTAB_FILE_NAME))))
        {
            String strLine = null;
            while ((strLine = in.readLine()) != null)
            {
                // Blank lines and lines starting with '#' carry no entry.
                if (strLine.isEmpty() || strLine.charAt(0) == '#')// skip comment lines
                {
                    continue;
                }
    
                // Only lines whose first ':' comes after position 0 are kept. For example,
                // "mydaemon:2:wait:/etc/mydaemon start" gives key "mydaemon" with run levels "2".
                int iIndexOf = strLine.indexOf(':');
                if (iIndexOf > 0)
                {
                    String strDeamonID = strLine.substring(0, iIndexOf);
                    int iPrevIndex = iIndexOf + 1;
                    // Expects a second ':'; the run levels are the text between the first and
                    // second colons.
                    iIndexOf = strLine.indexOf(':', iPrevIndex);
                    String strRunLevels = strLine.substring(iPrevIndex, iIndexOf);
                    mhtInittable.put(strDeamonID, strRunLevels);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Read errors are only logged, not thrown; the map keeps what was read so far, and an
            // empty map is retried on the next getInittab call.
            printError("FileNotFoundException when loading " + INITTAB_FILE_NAME);
            DebugLog.printStackTrace(0, e);
        }
        catch (IOException e)
        {
            printError("IOException when loading " + INITTAB_FILE_NAME + "\nReason: " + e.getMessage());
            DebugLog.printStackTrace(0, e);
        }
    }
    
    /**
     * Returns the text after the last '/', e.g. "/opt/x/mydaemon" gives "mydaemon"; a name without
     * '/' is returned unchanged.
     */
    private String trimFilePath(String strInitScriptName)
    {
        int iIndexOf = strInitScriptName.lastIndexOf('/');
        if (iIndexOf >= 0)
        {
            strInitScriptName = strInitScriptName.substring(iIndexOf + 1);
        }
    
        return strInitScriptName;
    }
    
    private String getRcDir()
    {
        String strRcDir;
        // Returns a prefix to which callers append the level and ".d/". For level 3 that gives
        // "/sbin/rc3.d/" on HP-UX, "/etc/init.d/rc3.d/" on SuSE and "/etc/rc3.d/" otherwise.
        if (DistManUtils.isHPUX() || DistManUtils.isHPUXIT())
        {
            strRcDir = "/sbin/rc";
        }
        else if ("SuSE".equals(DistManUtils.getLinuxType()))
        {
            strRcDir = "/etc/init.d/rc";
        }
        else
        {
            strRcDir = "/etc/rc";
        }
    
        return strRcDir;
    }
    
    private String getInstallDir()
    {
        if (mbooIsTestMode) return "/opt/zallador";
    
        return getInstallerAccess().getInstallDir();
    }
    
    /**
     * Falls back to the user home directory in test mode, without installer access, or when the
     * debug log file or its parent is null; otherwise it uses the debug log's directory.
     */
    private String getLogDir()
    {
        String userHome = System.getProperty("user.home");
        IInstallerAccess installerAccess = getInstallerAccess();
    
        if ( mbooIsTestMode || null == installerAccess )
        {
            return userHome;
        }
    
        File debugLogFile = installerAccess.getDebugLogFile();
        if (null == debugLogFile || null == debugLogFile.getParentFile() )
        {
            return userHome;
        }
    
        return installerAccess.getDebugLogFile().getParentFile().getAbsolutePath();
    }
    
    private void startAixDaemon(String strInitScriptName)
    {
        // Example: script "mydaemon" gives "/etc/mydaemon start", run unconditionally.
        String strRunDeamon = getDefaultInitDir() + File.separator + strInitScriptName + " start";
    
        storeToOutputStream(strRunDeamon);
    }
    
    private void stopAixDaemon(String strInitScriptName)
    {
        // Unlike startAixDaemon, this uses the existence-checked loop with an empty command, so
        // "$f stop" runs only if the script file exists.
        storeToOutputStream("", getDefaultInitDir() + File.separator + strInitScriptName, " stop");
    }
    
    private void appendEchoToLog(String str)
    {
        // Writes a shell line that appends "ABBR>text" to the log file when the script runs;
        // nothing is logged at generation time.
        mobjPrintWriter.println("echo \"" + mstrProductAbbreviation + ">" + str + "\" >> " + getLogFileName());
    }
    
    private String getLogFileName()
    {
        // In test mode the field is overwritten on every call with a fixed name.
        if(mbooIsTestMode)
        {
            mstrLogFileName = "TestLogFileName";
            
            return mstrLogFileName;
        }
        
        // Once computed, the path is cached, so later changes to the installer access no longer
        // affect it.
        if(null == mstrLogFileName)
        {
            mstrLogFileName = getLogDir() + File.separator + DEFAULT_LOG_FILE_NAME;
        }
        
        return mstrLogFileName;
    }
    
    private IInstallerAccess getInstallerAccess()
    {
        return mobjInstallerAccess;
    }
    
    private boolean isAIX()
    {
        return DistManUtils.isAIX();
    }

    /**
     * For AIX. Removes a daemon from AIX initab table.
     */
    private void removeAixDaemonLink(String strInitScriptName)
    {
        // Removes the whole inittab entry for the key, whatever its run levels. The cache is not
        // changed here; createAixDaemonLinks records the merged levels itself after re-adding.
        String strInitTabKey = getAixInitTabKey(strInitScriptName);
        printDebug(" initTabKey=" + strInitTabKey);
        storeToOutputStream("/usr/sbin/rmitab " + strInitTabKey);
    }

    /**
     * Returns the characters of strRunLevels that are missing from the existing levels. For
     * example, existing "23" with requested "2345" gives "45", while requested "23" gives "" and
     * so null. With no existing entry, the requested levels are returned as they are.
     */
    private String getDaemonNotAddedRunLevels(String strDaemonRunLevelsAix, String strRunLevels)
    {
        if(null == strDaemonRunLevelsAix)
        {
            return strRunLevels;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0, j = strRunLevels.length(); i < j; i++)
        {
            char chRunLevel = strRunLevels.charAt(i);
            int iIndexOf = strDaemonRunLevelsAix.indexOf(chRunLevel);
            if(iIndexOf < 0)// daemon was not added at this run level
            {
                sb.append(chRunLevel);
            }
        }

        String strRet = sb.toString();
        // A result that is empty or only whitespace means every requested level is already
        // present, so the caller adds nothing.
        if(strRet.trim().isEmpty())
        {
            return null;
        }

        return strRet;
    }

    /**
     * Returns the run levels for an AIX daemon
     * present in the inittab table.
     *
     * @return null case daemon was not added yet.
     * Note: the daemon name should be equal with strInitTabKey
     */
    private String getDaemonRunLevelsAix(String strInitScriptName)
    {
        // An entry with blank run levels is treated the same as a missing entry.
        HashMap<String, String> htInittable = getInittab();
        String strDaemonRunLevels = htInittable.get(strInitScriptName);
        if (null == strDaemonRunLevels || strDaemonRunLevels.trim().isEmpty())
        {
            return null;
        }

        return strDaemonRunLevels;
    }
    
    /**
     * Example: command "cp a b" with log L gives three lines: echo "ABBR>Executing: cp a b" >> L,
     * then cp a b >> L 2>&1, then the finished echo. Flushing after each command keeps the stream
     * current.
     */
    protected void storeToOutputStream(String strCmdLine)
    {
        appendEchoToLog("Executing: " + strCmdLine);
        mobjPrintWriter.println(strCmdLine + " >> " + getLogFileName() + " 2>&1");
        appendEchoToLog("Execution finished of: " + strCmdLine);
        mobjPrintWriter.flush();
    }
    
    protected void storeToOutputStream(String[] arrstrCommandLine)
    {
        // An empty array writes nothing.
        if (arrstrCommandLine.length <= 0) return;
    
        StringBuilder sb = new StringBuilder();
    
        int i = 0;
        // Elements are joined with single spaces and no quoting is added, so an element containing
        // spaces must carry its own quotes, as the mkitab argument does.
        for (i = 0; i < arrstrCommandLine.length - 1; i++)
        {
            sb.append(arrstrCommandLine[i]);
            sb.append(' ');
        }
    
        sb.append(arrstrCommandLine[i]);
    
        storeToOutputStream(sb.toString());
    }
    
    public void setInstallerAccess(IInstallerAccess objInstallerAccess)
    {
        mobjInstallerAccess = objInstallerAccess;
    }
    
    /**
     * Sets a different default init.d directory.
     */
    public void setDefaultInitDir(String strDefaultInitDir)
    {
        // Has no effect on AIX or HP-UX, where getDefaultInitDir returns fixed directories.
        mstrDefaultInitDir = strDefaultInitDir;
    }
    
    /**
     * Used to set the product abbreviation.
     */
    public void setProductAbreviation(String strProductAbbreviation)
    {
        mstrProductAbbreviation = strProductAbbreviation;
    }
    
    /**
     * An explicitly set key overrides the derived one for every script name; otherwise the key is
     * the script name without its path.
     */
    public String getAixInitTabKey(String strInitScriptName)
    {
        printDebug( ".getAixInitTabKey()");
        if(null != mstrAixInitTabKey)
        {
            return mstrAixInitTabKey;
        }
        
        return trimFilePath(strInitScriptName);
    }
    
    public void setAixInitTabKey(String strAixInitTabKey)
    {
        printDebug("setAixInitTabKey: strAixInitTabKey = " + strAixInitTabKey);
        mstrAixInitTabKey = strAixInitTabKey;
    }
    
    /**
     * AIX gets one inittab entry for levels "23456789". Elsewhere, links go into levels 2 and 3,
     * level 5 unless on Solaris, and levels 4 and 6 on HP-UX, using the same start and kill order
     * numbers at each level.
     */
    public void createDaemonLinksAllInitLevels(String strInitScriptName, int iStartOrderNum, int iKillOrderNum, String strLocalizedDescription)
    {
        printDebug("createDaemonLinksAllInitLevels: ENTER");
    
        if (isAIX())
        {
            createAixDaemonLinks(strInitScriptName, "23456789", strLocalizedDescription);
            return;
        }
    
        createDaemonLinks(strInitScriptName, 2, iStartOrderNum, iKillOrderNum, strLocalizedDescription);
        createDaemonLinks(strInitScriptName, 3, iStartOrderNum, iKillOrderNum, strLocalizedDescription);
        if (!(DistManUtils.isSolaris() || DistManUtils.isSolarisAMD64()) )
        {
            createDaemonLinks(strInitScriptName, 5, iStartOrderNum, iKillOrderNum, strLocalizedDescription);
        }
    
        if (DistManUtils.isHPUX() || DistManUtils.isHPUXIT())
        {
            createDaemonLinks(strInitScriptName, 4, iStartOrderNum, iKillOrderNum, strLocalizedDescription);
            createDaemonLinks(strInitScriptName, 6, iStartOrderNum, iKillOrderNum, strLocalizedDescription);
        }
        printDebug("createDaemonLinksAllInitLevels: EXIT");
    }
    
    /**
     * On AIX, only the single level is added to inittab and the order numbers are ignored.
     */
    public void createDaemonLinks(String strInitScriptName, int initLevel, int startOrderNum, int killOrderNum, String strLocalizedDescription)
    {
        printDebug("createDaemonLinks: ENTER");
        if (isAIX())
        {
            createAixDaemonLinks(strInitScriptName, String.valueOf(initLevel), strLocalizedDescription);
            return;
        }
    
        createStartDaemonLink(strInitScriptName, initLevel, startOrderNum, strLocalizedDescription);
        createKillDaemonLink(strInitScriptName, initLevel, killOrderNum, strLocalizedDescription);
        printDebug("createDaemonLinks: EXIT");
    
    }
    
    public void createStartDaemonLink(String strInitScriptName, int iInitLevel, int iStartOrderNum, String strLocalizedDescription)
    {
        printDebug("createStartDaemonLink: ENTER");
        createRcDaemonLink(strInitScriptName, iInitLevel, iStartOrderNum, true, strLocalizedDescription);
        printDebug("createStartDaemonLink: EXIT");
    }
    
    public void createKillDaemonLink(String strInitScriptName, int iInitLevel, int iKillOrderNum, String strLocalizedDescription)
    {
        printDebug("createKillDaemonLink: ENTER");
        createRcDaemonLink(strInitScriptName, iInitLevel, iKillOrderNum, false, strLocalizedDescription);
        printDebug("createKillDaemonLink: EXIT");
    }
    
    /**
     * On AIX, a start request becomes an inittab run level and a kill request writes nothing.
     * Elsewhere, the rc directory is checked on the machine running this code, at generation time;
     * if it is missing, only a warning is logged and no command is written.
     */
    public void createRcDaemonLink(String strInitScriptName, int iInitLevel, int iExecutionOrderNum, boolean isStartLink, String strLocalizedDescription)
    {
        printDebug("createRcDaemonLink: ENTER");
        if (isAIX())
        {
            if (isStartLink)
            {
                createAixDaemonLinks(strInitScriptName, String.valueOf(iInitLevel), strLocalizedDescription);
            }
            else
            {
                // there are no Kill links for AIX
            }
            return;
        }
    
        int iIndexOf = strInitScriptName.lastIndexOf(File.separator);
        if (iIndexOf >= 0)
        {
            strInitScriptName = strInitScriptName.substring(iIndexOf + 1);
        }
    
        String strDir = getRcDir() + iInitLevel + ".d/";
        File objDir = new File(strDir);
        if (!objDir.exists())
        {
            printWarning(" Creating rc deamon link in " + strDir + " not possible, the directory is missing.");
            return;
        }
    
        // Example: level 3, order 20, start, script "/opt/x/mydaemon" gives link
        // "/etc/rc3.d/S20mydaemon" pointing to "/etc/init.d/mydaemon". The order number is not
        // zero-padded, so 5 gives "S5mydaemon".
        String strTargetRcLink = strDir + (isStartLink ? 'S' : 'K') + iExecutionOrderNum + strInitScriptName;
        String strInitScript = getDefaultInitDir() + File.separator + strInitScriptName;
    
        String strLnCmd = "ln ";
        // for SOLARIS we need to create a hard link only
        if (DistManUtils.isLinux() || DistManUtils.isLinuxS390() || DistManUtils.isLinuxAMD64() || DistManUtils.isLinuxS390X())
        {
            strLnCmd = new StringBuilder(strLnCmd).append("-s ").toString();
        }
    
        strLnCmd = new StringBuilder(strLnCmd).append(strInitScript).append(' ').append(strTargetRcLink).toString();
    
        // The description echo goes only to the script's output, not to the log file.
        mobjPrintWriter.println("echo \"" + strLocalizedDescription + "\"");
        storeToOutputStream(strLnCmd);
        printDebug("createRcDaemonLink: EXIT");
    }
    
    /**
     * The script must be installed before linking, because the links point to its copy in the init
     * directory.
     */
    public void installDaemon(String strRcScriptSourceTemplate, String[] arrstrKeyValuePairs, String strTargetInitScriptName, int iInitLevel, int iStartOrderNum, int iKillOrderNum,
            String strLocalizedDescription)
    {
        printDebug("installDaemon: ENTER");
        installInitScript(strRcScriptSourceTemplate, arrstrKeyValuePairs, strTargetInitScriptName);
        createStartDaemonLink(strTargetInitScriptName, iInitLevel, iStartOrderNum, strLocalizedDescription);
        createKillDaemonLink(strTargetInitScriptName, iInitLevel, iKillOrderNum, strLocalizedDescription);
        printDebug("installDaemon: EXIT");
    }
    
    /**
     * The template is processed with the key/value pairs immediately, by this Java process, into a
     * file under the install directory. The cp into the init directory and the chmod are only
     * written to the script and run later.
     */
    public void installInitScript(String strRcScriptSourceTemplate, String[] arrstrKeyValuePairs, String strTargetInitScriptName)
    {
        printDebug("installInitScript: ENTER");
    
        String strInitDaemonDir = getDefaultInitDir(); // this is not the install-dir
    
        // compute the complete name of the target init script
        String strInitScriptFileName = strInitDaemonDir + File.separator + strTargetInitScriptName;
    
        // the source rc init script template
        File sourceFile = new File(strRcScriptSourceTemplate);
        // the target daemon (daemon name is as is installDir/ daemon name)
    
        String strProcessedScriptFileName = getInstallDir() + File.separator + strTargetInitScriptName;
    
        // A target name containing a separator is used as the processed file path itself.
        // substring keeps the leading separator, which is why the next assignment adds none. For
        // example, "/opt/x/bin/mydaemon" is processed in place and copied to
        // "/etc/init.d/mydaemon".
        if (strTargetInitScriptName.indexOf(File.separator) >= 0)
        {
            strProcessedScriptFileName = strTargetInitScriptName;
            strTargetInitScriptName = strTargetInitScriptName.substring(strTargetInitScriptName.lastIndexOf(File.separator));
            strInitScriptFileName = strInitDaemonDir + strTargetInitScriptName;
    
        }
        File initFile = new File(strProcessedScriptFileName);
        DistManUtils.processFile(sourceFile, initFile, arrstrKeyValuePairs);
    
        // copy script to target name
        storeToOutputStream("cp " + strProcessedScriptFileName + " " + strInitScriptFileName);
    
        // set execute access rights for script
        storeToOutputStream("chmod a+x " + strInitScriptFileName);
        printDebug("installInitScript: EXIT");
    
    }
    
    /**
     * Precedence is AIX, then HP-UX, then the settable default.
     */
    public String getDefaultInitDir()
    {
        printDebug("getDefaultInitDir: ENTER");

        if (isAIX())
        {
            return AIX_DEFAULT_INIT_DIR;
        }

        if (DistManUtils.isHPUX() || DistManUtils.isHPUXIT())
        {
            return HPUX_DEFAULT_INIT_DIR; // will not set mstrDefaultInitDir !!!
        }

        return mstrDefaultInitDir;
    }
    
    public void installDaemonAllInitLevels(String strRcScriptSourceTemplate, String[] arrstrKeyValuePairs, String strTargetInitScriptName, int iStartOrderNum, int iKillOrderNum,
            String strLocalizedDescription)
    {
        printDebug("installDaemonAllInitLevels: ENTER");
        // The full target name can be passed on, because link creation strips the path itself.
        installInitScript(strRcScriptSourceTemplate, arrstrKeyValuePairs, strTargetInitScriptName);
        createDaemonLinksAllInitLevels(strTargetInitScriptName, iStartOrderNum, iKillOrderNum, strLocalizedDescription);
        printDebug("installDaemonAllInitLevels: EXIT");
    }
    
    public void removeDaemonLinks(String strInitScriptName, int iInitLevel)
    {
        printDebug("removeDaemonLinks: ENTER");
        if (isAIX())
        {
            removeAixDaemonLink(strInitScriptName);
            return;
        }
    
        String strRm = "rm -rf ";
        String strDir = getRcDir() + iInitLevel + ".d/";
        File objDir = new File(strDir);
        if (!objDir.exists())
        {
            printWarning(" Removing rc deamon link in " + strDir + " not possible, the directory is missing.");
            return;
        }
        String strRcLinks = strDir + '*' + strInitScriptName;
        storeToOutputStream(strRm, strRcLinks);
        printDebug("removeDaemonLinks: EXIT");
    }

    /**
     * The command is joined directly to "$f", so callers include a trailing space (as in "rm -rf
     * ") or pass an empty command to run the file itself.
     */
    protected void storeToOutputStream(String command, String file)
    {
    	storeToOutputStream(command, file, "");
    }
    
    /**
     * Emits a shell loop over the glob in file. "-h" also matches dangling symbolic links. If
     * nothing matches, the shell leaves the pattern unexpanded, so the else branch reports it. [[
     * ]] is a bash/ksh construct, so the generated script needs such a shell.
     */
    protected void storeToOutputStream(String command, String file, String args)
    {
    	mobjPrintWriter.println("for f in " + file + "; do");
    	mobjPrintWriter.println("   if [[ -e $f || -h $f ]]; then");
    	storeToOutputStream("      " + command + "$f" + args);
    	mobjPrintWriter.println("   else");
    	storeToOutputStream("      echo \"File not found: $f\"");
        mobjPrintWriter.println("   fi");
        mobjPrintWriter.println("done");
        mobjPrintWriter.flush();
    }
    
    /**
     * Removes links at the same levels that createDaemonLinksAllInitLevels creates them on each
     * platform.
     */
    public void removeDaemonLinksAllInitLevels(String strInitScriptName)
    {
        printDebug("removeDaemonLinksAllInitLevels: ENTER");
    
        if (isAIX())
        {
            // TODO better remove only run levels introduced by us (job intransparent).
            // We could check this by code snippet in mkitab. But then we do not have the
            // keys we created
            removeAixDaemonLink(strInitScriptName);
            return;
        }
    
        removeDaemonLinks(strInitScriptName, 2);
        removeDaemonLinks(strInitScriptName, 3);
    
        // solris doesn't have 5.d
        if ( !(DistManUtils.isSolaris() || DistManUtils.isSolarisAMD64()) )
        {
            removeDaemonLinks(strInitScriptName, 5);
        }
    
        // HPUX has 4.d
        if (DistManUtils.isHPUX() || DistManUtils.isHPUXIT())
        {
            removeDaemonLinks(strInitScriptName, 4);
            removeDaemonLinks(strInitScriptName, 6);
        }
    
        printDebug("removeDaemonLinksAllInitLevels: EXIT");
    }
    
    /**
     * Reads the live filesystem now rather than generating a command. Any name starting with 'K'
     * and ending with the script name matches, so "K20foo" matches "foo" and so does "K20barfoo".
     * listFiles gives no defined order, so with several matches the first one returned wins.
     * Returns null if the directory is missing or nothing matches.
     */
    public String getKillLinkFileName(final String strInitScriptName, int iInitLevel)
    {
        printDebug("getKillLinkFileName: ENTER");
        String strRcDir = getRcDir() + iInitLevel + ".d/";
    
        File objRcDir = new File(strRcDir);
    
        File[] arrFileList = objRcDir.listFiles(new FilenameFilter()
        {
            public boolean accept(File speDir, String strName)
            {
                if (strName.charAt(0) == 'K' && strName.endsWith(strInitScriptName))
                {
                    printDebug("getKillLinkFileName: EXIT");
                    return true;
                }
                printDebug("getKillLinkFileName: EXIT");
                return false;
            }
        });
    
        if (arrFileList == null || arrFileList.length == 0)
        {
            printDebug("getKillLinkFileName: EXIT");
            return null;
        }
    
        printDebug("getKillLinkFileName: EXIT");
        return arrFileList[0].getAbsolutePath();
    }
    
    /**
     * Same search as getKillLinkFileName, but for names starting with 'S'.
     */
    public String getStartLinkFileName(final String strInitScriptName, int iInitLevel)
    {
        printDebug("getStartLinkFileName: ENTER");
    
        String strRcDir = getRcDir() + iInitLevel + ".d/";
    
        File objRcDir = new File(strRcDir);
    
        File[] arrFileList = objRcDir.listFiles(new FilenameFilter()
        {
            public boolean accept(File speDir, String strName)
            {
                if (strName.charAt(0) == 'S' && strName.endsWith(strInitScriptName))
                {
                    printDebug("getStartLinkFileName: EXIT");
                    return true;
                }
                printDebug("getStartLinkFileName: EXIT");
                return false;
            }
        });
    
        if (arrFileList == null || arrFileList.length == 0)
        {
            printDebug("getStartLinkFileName: EXIT");
            return null;
        }
    
        printDebug("getStartLinkFileName: EXIT");
        return arrFileList[0].getAbsolutePath();
    }
    
    public void startDaemon(String strInitScriptName)
    {
        printDebug("startDaemon: ENTER");
    
        if (isAIX())
        {
            startAixDaemon(strInitScriptName);
            return;
        }
    
        // Runs "<initdir>/<name> start" without the existence check that stopDaemon uses.
        storeToOutputStream(getDefaultInitDir() + File.separator + strInitScriptName + " start");
        printDebug("startDaemon: EXIT");
        return;
    }
    
    public void stopDaemon(String strInitScriptName)
    {
        printDebug("stopDaemon: ENTER");
    
        if (isAIX())
        {
            stopAixDaemon(strInitScriptName);
            printDebug( "stopDaemon: EXIT");
            return;
        }
    
        String strInitScript = getDefaultInitDir() + File.separator + strInitScriptName;
    
        // The init script path is the loop's pattern and the command is empty, so the generated
        // body runs "$f stop" only when the script exists.
        storeToOutputStream("", strInitScript, " stop");
        printDebug( "stopDaemon: EXIT");
    }
    
    public void uninstallDaemon(String strInitScriptName)
    {
        printDebug("uninstallDaemon: ENTER");
    
        // Links are removed first; then the script copy in the init directory is deleted through
        // the existence-checked loop.
        removeDaemonLinksAllInitLevels(strInitScriptName);
    
        String strInitDaemonDir = getDefaultInitDir(); // don't use the install dir !!!

        storeToOutputStream("rm -rf ",strInitDaemonDir + File.separator + strInitScriptName);
        printDebug( "uninstallDaemon: EXIT");
    }
    
    /**
     * Used to set an output stream. Useful for tests
     */
    public void setOutputStream(OutputStream objOutputStream)
    {
        // The writer encodes UTF-8 and buffers its output, which the store methods flush after
        // each command. Nothing in this class closes it, so the caller owns the stream.
        mobjPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(objOutputStream, StandardCharsets.UTF_8)));
    }
    
    public void createAixDaemonLinks(String strInitScriptName, String strRunLevels, String strLocalizedDescription)
    {
        printDebug("createAixDaemonLinks: ENTER");
        // Only the levels missing from the cached inittab entry are added. If all of them are
        // present, nothing is written.
        String strInitTabKey = getAixInitTabKey(strInitScriptName);
        String strDaemonRunLevelsAix = getDaemonRunLevelsAix(strInitTabKey);
        String strDaemonNotAddedRunLevels = getDaemonNotAddedRunLevels(strDaemonRunLevelsAix, strRunLevels);
    
        if (null == strDaemonNotAddedRunLevels)
        {
            printDebug("createAixDaemonLinks: EXIT");
            return;
        }

        // firstly remove daemon
        String strStartFile = getDefaultInitDir() + File.separator + trimFilePath(strInitScriptName);
    
        printDebug( " AIX mkitab " + strInitTabKey + " // " + strStartFile);
    
        // An existing entry is removed first so mkitab can re-add it with the merged levels.
        // Example: existing "23" plus requested "2345" gives rmitab, then mkitab
        // "key:2345:wait:/etc/mydaemon start > /dev/console 2>&1".
        if (null != strDaemonRunLevelsAix && !strDaemonRunLevelsAix.trim().isEmpty())
        {
            removeAixDaemonLink(strInitTabKey);
        }
    
        // and then add again
        if (null == strDaemonRunLevelsAix)
        {
            strDaemonRunLevelsAix = "";
        }
    
        String strNewDaemonRunLevels = strDaemonRunLevelsAix + strDaemonNotAddedRunLevels;
        // The whole entry is quoted as one argument, because the array join adds no quoting.
        String[] strAddDaemonCmd = { "/usr/sbin/mkitab", "\"" + strInitTabKey + ":" + strNewDaemonRunLevels + ":wait:" + strStartFile
                + " start > /dev/console 2>&1\"" };

        mobjPrintWriter.println("echo \"" + strLocalizedDescription + "\"");
        storeToOutputStream(strAddDaemonCmd);
    
        // The cache is updated before the script runs, so later calls in the same run see these
        // levels as already added.
        getInittab().put(strInitTabKey, strNewDaemonRunLevels); // update initab table
        printDebug("createAixDaemonLinks: EXIT");
    }

}

/*
 * Collects variable name/value pairs and a set of target files, then rewrites each file in place
 * line by line, passing every line through the subclass's replaceVars. Callers register values
 * with setVar and files with addFile, then call replace. For each file, replace renames it to a
 * .bak backup, recreates the original path, copies the backup into it through replaceVars, and
 * deletes the backup once the copy finishes. On non-Windows systems the recreated file gets either
 * the backup's POSIX permissions or rwxr-xr-x, depending on setKeepPermissions, and replace
 * returns the files it could not rewrite.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.IVarsReplace;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public abstract class AbstractVarsReplace implements IVarsReplace {
    
    private final static String ID = AbstractVarsReplace.class.getSimpleName();
    
    /**
     * When true, replace copies the backup's POSIX permissions onto the rewritten file; when
     * false, the default, it sets mode 755 instead.
     */
    private boolean keepPermissions;
    
    /**
     * Insertion-ordered, so getVars and getVariables list variables in the order setVar first
     * added them; setting an existing name again replaces its value without moving it.
     */
    private LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
    /**
     * Holds each path at most once; HashSet iteration order, and thus the order in which replace
     * processes files, is not defined.
     */
    private Set<SubstFile> files = new HashSet<SubstFile>();
    private IInstallerAccess installerAccess;
    
    /**
     * Pairs a file with its encoding; a null or blank encoding means UTF-8 in getInputStream and
     * getOutputWriter.
     */
    protected static class SubstFile {
        
        private File file;
        private String encoding;
        
        public SubstFile(File sFile, String enc) {
            file = sFile;
            encoding = enc;
        }
        
        public File file() {
            return file;
        }
        
        public String encoding() {
            return encoding;
        }
        
        /**
         * Equality ignores the encoding, so the first registration of a path wins, e.g. addFile(f,
         * "ISO-8859-1") then addFile(f, "UTF-16") keeps ISO-8859-1.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof SubstFile && file.equals(((SubstFile) obj).file);
        }
        
        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }
    
    /**
     * Called once per line by replace, with the line terminator already stripped; whatever it
     * returns is written followed by the platform line separator, and implementations can look
     * values up with getVariableValue.
     */
    protected abstract String replaceVars(String line);
    
    protected AbstractVarsReplace(IInstallerAccess installerAccess) {
        this.installerAccess  = installerAccess;
    }
    
    protected void printError(String message) {
        DebugLog.debug(12, getID() + "> " + message);
    }

    protected void printWarning(String message) {
        DebugLog.debug(13, getID() + "> " + message);
    }

    protected void printInfo(String message) {
        DebugLog.debug(15, getID() + "> " + message);
    }

    protected void printDebug(String message) {
        DebugLog.debug(16, getID() + "> " + message);
    }
    
    protected String getID() {
        return ID;
    }
    
    /**
     * An unknown encoding name makes the InputStreamReader constructor throw
     * UnsupportedEncodingException, which is an IOException, so the stream already opened is
     * closed before rethrowing.
     */
    protected InputStreamReader getInputStream(File file, String encoding) throws IOException {
        
        if (encoding == null || encoding.trim().isEmpty()) {
            return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        } else {
            FileInputStream in = new FileInputStream(file);
            try {
                return new InputStreamReader(in, encoding);
            } catch (IOException ex) {
                in.close();
                throw ex;
            }
        }
    }
    
    protected OutputStreamWriter getOutputWriter(File file, String encoding) throws IOException {
        
        if (encoding == null || encoding.trim().isEmpty()) {
            return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        } else {
            return new OutputStreamWriter(new FileOutputStream(file), encoding);
        }
    }
    
    /**
     * fileBak is the original file after renaming, so it still carries the original permissions,
     * which keepPermissions copies; otherwise the installer's file helper applies 0755, and if
     * there is no helper or chmod reports failure, NIO sets rwxr-xr-x, the same mode.
     */
    protected void changeFilePermissions(File fileBak, File file) throws IOException {
        if (keepPermissions) {
            Set<PosixFilePermission> filePermissions = Files.getPosixFilePermissions(fileBak.toPath());
            Files.setPosixFilePermissions(file.toPath(), filePermissions);
        } else {
            IFileHelper fileHelper = null;
            boolean isPermissionsSet = false;

            // change permission using file helper if we have it
            if (installerAccess != null) {
                fileHelper = installerAccess.createFileHelper(file);
                if (fileHelper != null) {
                    // 0755 is an octal literal equal to decimal 493: read, write and execute for
                    // the owner, read and execute for group and others.
                    int perm755 = 0755; // 493
                    printDebug("Setting 755 permission to the file: " + file.getAbsolutePath());
                    if (fileHelper.chmod(perm755)) {
                        isPermissionsSet = true;
                    } else {
                        printWarning("Could not change permissions on file: " + file.getAbsolutePath());
                    }
                }
            }
            
            // use new Java 7 if we do not succeed on change.
            if (!isPermissionsSet) {
                printInfo("Try to change file permission with new Java 7.");
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
                Files.setPosixFilePermissions(file.toPath(), perms);
            }
        }
    }
    
    /**
     * Returns null for a name never set or since removed, since setVar never stores a null value.
     */
    protected String getVariableValue(String variable) {
        return props.get(variable);
    }

    
    @Override
    public void setVar(String varName, String varValue) {
        
        if (varName == null) {
            throw new IllegalArgumentException("Variable cannot be null.");
        }
        if (varValue == null) {
            printWarning("varName: " + varName + " varValue is null and the substitution is not set.");
            return;
        }
        
        printInfo("Adding for substitute: varName: " + varName + " varValue: " + (varName.toLowerCase(Locale.ENGLISH).contains("password") ? "***" : varValue) );
        props.put(varName, varValue);
    }

    @Override
    public String removeVar(String varName) {
        return props.remove(varName);
    }
    
    @Override
    public void removeVars() {
        props.clear();
    }
    
    @Deprecated
    @Override
    public ArrayList<Map.Entry<String, String>> getVars() {
        return new ArrayList<Map.Entry<String, String>>(props.entrySet());
    }
    
    @Override
    public Set<Map.Entry<String, String>> getVariables() {
        // Returns the map's live entry view: it reflects later setVar and removeVar calls, and
        // removing through it removes the variable.
        return props.entrySet();
    }

    @Override
    public void addFile(String fileName) {
        addFile(new File(fileName), null);
    }

    @Override
    public void addFile(String fileName, String enc) {
        addFile(new File(fileName), enc);
    }
    
    @Override
    public void addFile(File file, String enc) {
        
        boolean shouldAddFile = true;
        
        if (file.exists()) {
            if (file.isDirectory()) {
                printDebug("Skipping because is directory: " + file.getAbsolutePath());
                shouldAddFile = false;
            }
        }
        if (shouldAddFile) {
            SubstFile substFile = new SubstFile(file, enc);
            // A path already registered is left as it is, whatever encoding this call passes.
            if (files.contains(substFile)) {
                // skip
            } else {
                printInfo("Adding file: " + substFile.file().getAbsolutePath());
                files.add(substFile);
            }
        }
    }

    @Override
    public void addFile(File file) {
        addFile(file, null);
    }

    @Override
    public void addFiles(String [] fileNames) {
        for (String fileName : fileNames) {
            addFile(fileName);
        }
    }

    @Override
    public void addFiles(File [] files) {
        for (File file : files) {
            addFile(file);
        }
    }

    @Override
    public void removeFiles() {
        files.clear();
    }
    
    @Override
    public void clear() {
        removeVars();
        removeFiles();
    }

    @Override
    public void setKeepPermissions(boolean keepPermissions) {
        this.keepPermissions = keepPermissions;
    }

    @Override
    public List<File> replace() throws ToolException {

        List<File> result = new ArrayList<File>();
        
        for (SubstFile sFile : files) {
            
            File file = sFile.file();

            final String enc = sFile.encoding();

            printDebug("Using encoding: " + (enc != null ? enc : "System"));

            // The backup sits next to the file, e.g. /opt/app/conf/app.properties gets
            // /opt/app/conf/app.properties.bak.
            String fileNameBak = file.getAbsolutePath() + ".bak";

            if (!file.exists()) {
                result.add(file);
                printWarning("Missing file: " + file.getAbsolutePath());
                continue;
            }

            File fileBak = new File(fileNameBak);
            // A leftover backup is removed first because File.renameTo may fail when the target
            // already exists.
            if (fileBak.exists()) {
                if (!fileBak.delete()) {
                    printWarning("Could not delete back file: " + fileBak.getAbsolutePath());
                }
            }
            // When the rename fails, the original is left untouched and reported in the result.
            if (!file.renameTo(fileBak)) {
                printError("Could not rename file: " + file.getAbsolutePath());
                result.add(file);
                continue;
            }

            printInfo("Substitute file: " + file.getAbsolutePath());
            boolean replaced = false;
            try {
                // From here on, the original content exists only in the backup; if the new file
                // cannot be created, continue skips the copy and the finally block keeps the
                // backup because replaced is still false.
                if (!file.createNewFile()) {
                    printError("Could not create new file: " + file.getAbsolutePath());
                    result.add(file);
                    continue;
                }
                
                // Permissions are set while the recreated file is still empty, before any content
                // is written.
                if (!DistManUtils.isAnyWindows()) {
                    changeFilePermissions(fileBak, file);
                }
                
                // Resources close in reverse order, so the buffered writer is flushed before its
                // underlying stream closes; reading comes from the backup, writing goes to the
                // recreated original.
                try (InputStreamReader inputReader = getInputStream(fileBak, enc);
                        OutputStreamWriter outputWriter = getOutputWriter(file, enc);
                        BufferedReader reader = new BufferedReader(inputReader);
                        BufferedWriter writer = new BufferedWriter(outputWriter)) {
                    
                    String line = reader.readLine();
                    // Every line, the last included, is followed by newLine, so on Linux "a\r\nb"
                    // becomes "a\nb\n": CRLF turns into LF and a missing final newline is added.
                    while (line != null) {
                        writer.write(replaceVars(line));
                        writer.newLine();
                        line = reader.readLine();
                    }
    
                } catch (IOException ex) {
                    throw new ToolException(ex);
                }
                // Reached only after the streams closed without error, which is what lets the
                // finally block delete the backup.
                replaced = true;
    
            } catch (IOException ex) {
                throw new ToolException(ex);
            } finally {
                // The backup is kept when the rewrite did not complete. If the backup cannot be
                // deleted now, deletion is retried when the JVM exits.
                if (replaced && !fileBak.delete()) { 
                    fileBak.deleteOnExit();
                }
            }
    
        }
        return new Vector<File>(result);
    }

    @Override
    public String toString() {
        
        StringBuilder builder = new StringBuilder(123);
        
        builder.append("Files for varaibles replace: ").append(files.size()).append('\n');
        for (SubstFile sFile : files) {
            builder.append("File for replace (enc: ").append(sFile.encoding()).append("): ").append(sFile.file().getAbsolutePath()).append('\n');
        }
        
        builder.append("Properties with values for replace: ").append(props.size()).append('\n');
        for (Map.Entry<String, String> entry : props.entrySet()) {
            builder.append("Proeprty to set: ").append(entry.getKey()).append(" | value: ").append(entry.getValue()).append('\n');
        }
        
        return builder.toString();
    }
}

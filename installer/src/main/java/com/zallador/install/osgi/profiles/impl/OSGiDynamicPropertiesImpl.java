/*
 * Manages one configuration properties file whose name encodes an ID and an optional suffix, as in
 * name-suffix.properties. loadProperties reads the file into props through the lazily created
 * ITools helper. The accessors then read and change values, while isModified and isForRemove
 * record what storeProperties must do. Changing the port also moves newSuffix, after checking the
 * sibling configurations in list for a clash. storeProperties then deletes the file, skips it when
 * unchanged, rewrites an existing file line by line from a .bak copy so its comments and order
 * survive, or creates a new file.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IOSGiDefaults;
import com.zallador.install.osgi.profiles.IOSGiDynamicProperties;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

public class OSGiDynamicPropertiesImpl
    implements IOSGiDefaults, IOSGiDynamicProperties
{
    /**
     * Prefix for every log line, so messages from this class can be picked out.
     */
    private static final String ID = OSGiDynamicPropertiesImpl.class.getSimpleName();

    /**
     * The three log helpers differ only in the level number handed to DebugLog.
     */
    private void printWarning(String message)
    {
        DebugLog.debug(13, ID + "> " + message);
    }

    private void printInfo(String message)
    {
        DebugLog.debug(15, ID + "> " + message);
    }

    private void printDebug(String message)
    {
        DebugLog.debug(16, ID + "> " + message);
    }

    private IInstallerAccess installerAccess;
    private ITools tools;
    /**
     * Sibling configurations checked by isUniqueSuffix; null with the two-argument constructor, in
     * which case every suffix counts as unique.
     */
    private List<IOSGiDynamicProperties> list;
    /**
     * Null until loadProperties or setProperties runs; the accessors below dereference it
     * directly.
     */
    private Properties props;

    /**
     * The file as found at construction; storeProperties renames it to a backup and writes under
     * getPropFileName, which may differ.
     */
    private File propFile;
    private String name;

    /**
     * Suffix parsed from the original file name; afterwards only setPort reads it.
     */
    private String oldSuffix;
    /**
     * Current suffix, which decides the output file name; it starts equal to oldSuffix.
     */
    private String newSuffix;

    private boolean isForRemove;
    /**
     * Set by every mutator and cleared only at the end of loadProperties; storeProperties skips an
     * existing file while it is false.
     */
    private boolean isModified;

    /**
     * Drops the last ".properties" and then everything from the first '-', so
     * "comp-9090.properties" becomes "comp". Each cut needs its match past index 0, so
     * ".properties" alone is returned unchanged.
     */
    public static String calculateID(String fileName)
    {
        int index = fileName.lastIndexOf(".properties");

        if (index > 0) {
            fileName = fileName.substring(0, index);
        }

        index = fileName.indexOf('-');

        if (index > 0) {
            fileName = fileName.substring(0, index);
        }

        return fileName;
    }

    /**
     * Creates the helper once and caches it; every later call reuses it.
     */
    private void initTools()
        throws ToolException
    {
        if (tools == null) {
            tools = InstallerToolsFactory.getTools(installerAccess);
        }
    }

    /**
     * Parses like calculateID but keeps the text after the first '-'. "comp-9090.properties" gives
     * "9090", "a-b-c.properties" gives "b-c", "comp-.properties" gives an empty string and
     * "comp.properties" gives null.
     */
    private String calculateSuffix(String fileName)
    {
        int index = fileName.lastIndexOf(".properties");

        if (index > 0) {
            fileName = fileName.substring(0, index);
        }

        index = fileName.indexOf('-');

        if (index > 0) {
            return fileName.substring(index + 1);
        }

        return null;
    }

    /**
     * Returns false when any configuration in list reports the same suffix. suffix must be
     * non-null, which holds because setPort passes a port string.
     */
    private boolean isUniqueSuffix(String suffix)
    {
        if (list != null) {
            for (IOSGiDynamicProperties configuration : list) {
                String otherSuffix = configuration.getSuffix();

                if (suffix.equals(otherSuffix)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Escapes backslash and the control characters \n, \r, \t and \f in properties-file syntax. A
     * space is escaped only at index 0, so " a b" becomes "\ a b" and the leading blank survives a
     * reload.
     */
    private static String escapeValue(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\f': sb.append("\\f"); break;
                case ' ': sb.append(i == 0 ? "\\ " : " "); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Copies the backup into the new file line by line, replacing the value of each key found in
     * newProps and removing that key, then appends whatever is left. Lines without '=' past index
     * 0, comments and keys absent from newProps are copied unchanged, so no line is dropped.
     * Example: backup "port=8080" with newProps {port=9090, enabled=true} writes "port=9090" and
     * then appends "enabled=true".
     */
    private void writeProperties(Properties newProps, File bakPropFile, File newPropFile)
        throws OSGiException
    {
        try (BufferedReader br = Files.newBufferedReader(bakPropFile.toPath());
            BufferedWriter bw = Files.newBufferedWriter(newPropFile.toPath()))
        {
            String line = br.readLine();

            while (line != null) {
                int eqIndex = line.indexOf('=');

                // A line starting with '=' has no key and is copied as it is.
                if (eqIndex > 0) {
                    String property = line.substring(0, eqIndex).trim();

                    if (!property.isEmpty() && property.charAt(0) != '#') {
                        printDebug("Found property: " + property);
                        // Once removed, the key is not appended again, and a second line with the
                        // same key later in the file keeps its old value.
                        String value = (String) newProps.remove(property);
                        printDebug("New value: " + value);

                        if (value != null) {
                            line = new StringBuilder(property).append('=').append(escapeValue(value)).toString();
                        }
                    }
                }

                bw.write(line);
                bw.newLine();
                line = br.readLine();
            }

            // Leftover keys are appended in the map's iteration order, which is not sorted;
            // afterwards newProps holds only these appended keys.
            if (newProps.size() > 0) {
                for (Object objProp : newProps.keySet()) {
                    // getProperty yields null for a non-String value, which is then skipped.
                    String value = newProps.getProperty((String) objProp);

                    if (value != null) {
                        String property = new StringBuilder((String) objProp).append('=').append(escapeValue(value)).toString();
                        printDebug("New property to add: " + property);
                        bw.write(property);
                        bw.newLine();
                    }
                }
            }
        } catch (IOException e) {
            throw new OSGiException("Could not store properties for " + getPropFileName(), e);
        }

        printDebug("Delete bak file: " + bakPropFile.getAbsolutePath());

        // The backup is deleted only after a successful write; on IOException it stays beside the
        // partly written file. deleteOnExit is the fallback when deletion fails now.
        if (!bakPropFile.delete()) {
            bakPropFile.deleteOnExit();
        }
    }

    /**
     * Derives name and both suffixes from the file name; props stays null until loaded.
     */
    protected OSGiDynamicPropertiesImpl(IInstallerAccess installerAccess, File file)
    {
        this.installerAccess = installerAccess;
        propFile = file;

        String fileName = file.getName();
        name = calculateID(fileName);
        oldSuffix = calculateSuffix(fileName);
        newSuffix = oldSuffix;
    }

    /**
     * Returns a plain Properties copy, so callers cannot change props, and any HTTP or HTTPS
     * subtype is not kept.
     */
    protected Properties getProperties()
    {
        Properties properties = new Properties();
        properties.putAll(props);

        return properties;
    }

    /**
     * Takes the given object itself, not a copy. Passing its port back through setPort re-derives
     * newSuffix, and a zero or negative port also disables the configuration.
     */
    protected void setProperties(Properties properties)
    {
        props = properties;

        if (hasProperty("port")) {
            setPort(getPort());
        }

        isModified = true;
    }

    protected OSGiDynamicPropertiesImpl(IInstallerAccess installerAccess, List<IOSGiDynamicProperties> list, File file)
    {
        this(installerAccess, file);
        this.list = list;
    }

    /**
     * Accepts only this implementation, so any other IOSGiDynamicProperties throws
     * ClassCastException; merges with resetDefaults false.
     */
    public void mergeProperties(IOSGiDynamicProperties newDynamicProperties)
        throws OSGiException
    {
        mergeProperties(((OSGiDynamicPropertiesImpl) newDynamicProperties).getProperties(), false);
    }

    public void setForRemove()
    {
        isForRemove = true;
    }

    public boolean isForRemove()
    {
        return isForRemove;
    }

    public boolean hasProperty(String property)
    {
        return props.containsKey(property);
    }

    public String getProperty(String property)
    {
        return props.getProperty(property);
    }

    @Override
    public void setProperty(String property, String value)
    {
        // The port goes through setPort so the suffix follows it. A non-numeric value throws
        // NumberFormatException, and if setPort rejects a taken suffix nothing changes and no
        // error is raised.
        if ("port".equals(property)) {
            setPort(Integer.parseInt(value));
        } else {
            props.setProperty(property, value);
            isModified = true;
        }
    }

    /**
     * Marks the object modified only when the key existed. When an existing file is rewritten, its
     * old line for the key is copied unchanged.
     */
    public void removeProperty(String property)
    {
        if (hasProperty(property)) {
            props.remove(property);
            isModified = true;
        }
    }

    /**
     * A missing value, or any text other than "true" in any letter case, reads as false.
     */
    public boolean isEnabled()
    {
        return Boolean.parseBoolean(props.getProperty("enabled"));
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        props.setProperty("enabled", Boolean.toString(isEnabled));
        isModified = true;
    }


    /**
     * Returns 0 when no port is stored; a non-numeric value throws NumberFormatException.
     */
    @Override
    public int getPort()
    {
        if (!hasProperty("port")) {
            return 0;
        }

        return Integer.parseInt(props.getProperty("port"));
    }

    /**
     * A positive port updates newSuffix only when the current one is non-empty. For
     * "comp-8080.properties", setPort(9090) checks "9090" against list and moves the output to
     * comp-9090.properties, or returns false unchanged on a clash. Without a suffix, only the port
     * value changes. A zero or negative port stores "0" and disables the configuration. If the
     * original name had a suffix, it also sets newSuffix to "default", which a later positive port
     * replaces.
     */
    @Override
    public boolean setPort(int port)
    {
        printDebug("Port to set: " + port);

        if (port > 0) {
            String suffix = String.valueOf(port);

            printDebug("Set new suffix: " + suffix);

            if ((newSuffix != null) && (newSuffix.length() > 0)) {
                printDebug("Check is new suffix unique");

                if (!isUniqueSuffix(suffix)) {
                    return false;
                }

                newSuffix = suffix;
            }

            props.setProperty("port", String.valueOf(port));
        } else {
            printDebug("Check if old suffix is set then set it to default [oldSuffix]: " + oldSuffix);

            if ((oldSuffix != null) && (oldSuffix.length() > 0)) {
                newSuffix = "default";
            }

            setEnabled(false);
            props.setProperty("port", "0");
        }

        isModified = true;
        return true;
    }

    /**
     * Updates only a redirectPort key that already exists; otherwise nothing changes and false is
     * returned.
     */
    @Override
    public boolean setRedirectPort(int port)
    {
        String portStr = String.valueOf(port);
        if (hasProperty("redirectPort")) {
            setProperty("redirectPort", portStr);
            return true;
        }

        return false;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean isDefaultSuffix()
    {
        return "default".equals(newSuffix);
    }

    /**
     * Unlike setPort, no uniqueness check is made.
     */
    public void setSuffix(String suffix)
    {
        newSuffix = suffix;
        isModified = true;
    }

    @Override
    public String getSuffix()
    {
        return newSuffix;
    }

    /**
     * Name "comp" with suffix "9090" gives "comp-9090.properties"; a null or empty suffix gives
     * "comp.properties".
     */
    public String getPropFileName()
    {
        if ((newSuffix != null) && (newSuffix.length() > 0)) {
            return new StringBuilder(name).append('-').append(newSuffix).append(".properties").toString();
        } else {
            return new StringBuilder(name).append(".properties").toString();
        }
    }

    public void loadProperties()
        throws OSGiException
    {
        printDebug("loadProperties: ENTER");

        // With no file there is nothing to load, and props keeps its previous value.
        if (propFile == null) {
            printInfo("Properties file is null.");
            return;
        }

        if (!propFile.exists()) {
            throw new OSGiException("Could not found proeprties file: " + propFile.getAbsolutePath());
        }

        try {
            initTools();
        } catch (ToolException te) {
            throw new OSGiException("Could not load properties for " + propFile.getAbsolutePath(), te);
        }

        try {
            props = tools.loadProperties(propFile);

            // Files whose name equals the TOMCAT_HTTP or TOMCAT_HTTPS key are wrapped in the
            // matching property subtype.
            if (DynamicConfigurations.TOMCAT_HTTP.getKey().equals(getName())) {
                props = new HTTPDynamicProperties(props);
            } else if (DynamicConfigurations.TOMCAT_HTTPS.getKey().equals(getName())) {
                props = new HTTPSDynamicProperties(props);
            }

            printDebug("props.size: " + props.size());
        } catch (IOException io) {
            throw new OSGiException("Could not load properties for " + propFile.getAbsolutePath(), io);
        }

        // A missing or empty enabled value defaults to true.
        String enabledProp = getProperties().getProperty("enabled");

        if ((enabledProp == null) || (enabledProp.length() == 0)) {

            setEnabled(true);
        }

        // Cleared after the defaulting above, so a freshly loaded file counts as unchanged even
        // when enabled was just added.
        isModified = false;

        printDebug("loadProperties: EXIT");
    }

    @Override
    public void storeProperties()
        throws OSGiException
    {
        printDebug("storeProperties: ENTER");
        try {
            initTools();
        } catch (ToolException te) {
            throw new OSGiException("Could not store properties for " + getPropFileName(), te);
        }

        // Removal wins over any pending change; deleteOnExit is the fallback when the file cannot
        // be deleted now.
        if (isForRemove) {
            if (propFile.exists()) {
                if (!propFile.delete()) {
                    propFile.deleteOnExit();
                }
            }

            printDebug("storeProperties: EXIT");
            return;
        }

        // An unchanged configuration is still written when its file does not exist.
        if (!isModified && propFile.exists()) {
            printDebug("Data is not modified for file " + propFile.getName());
            printDebug("storeProperties: EXIT");
            return;
        }

        File parentDir = propFile.getParentFile();

        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new OSGiException("Could not create directory " + parentDir.getAbsolutePath());
            }
        }

        // Copied because writeProperties removes entries as it uses them.
        Properties newProps = new Properties();
        newProps.putAll(props);

        if (propFile.exists()) {
            printDebug("Rename old properties file to backup");

            // A stale backup is deleted first; if that fails, the rename below can fail and throw.
            File bakPropFile = new File(parentDir, propFile.getName() + ".bak");

            if (bakPropFile.exists()) {
                if (!bakPropFile.delete()) {
                    printWarning("Could not delete " + bakPropFile.getAbsolutePath());
                }
            }

            // After this rename the old name is gone, so when the suffix changed, the
            // configuration moves to the new file name.
            if (!propFile.renameTo(bakPropFile)) {
                throw new OSGiException("Could not store properties for " + getPropFileName());
            }

            // now create the new file
            File newPropFile = new File(parentDir, getPropFileName());
            boolean isNewFileCreated = false;

            try {
                // A target that cannot be deleted skips createNewFile and leaves isNewFileCreated
                // false; the writer later overwrites that file anyway.
                if (!newPropFile.exists() || newPropFile.delete()) {
                    if (newPropFile.createNewFile()) {
                        isNewFileCreated = true;
                    }
                }
            } catch (IOException e) {
                throw new OSGiException("Could not store properties for " + getPropFileName(), e);
            }

            // Permissions are set only on a freshly created file, when installer access is
            // available and the system is not Windows. 0755 is an octal literal: read, write and
            // execute for the owner, and read and execute for others.
            if (isNewFileCreated && (installerAccess != null) && !DistManUtils.isAnyWindows()) {
                IFileHelper fileHelper = installerAccess.createFileHelper(newPropFile);
                int perm755 = 0755;

                printDebug("Setting 755 permission to the file: " + newPropFile.getAbsolutePath());

                if (!fileHelper.chmod(perm755)) {
                    printWarning("Could not change permissions on file: " + newPropFile.getAbsolutePath());
                }
            }

            printInfo("Write down properties for " + newPropFile.getAbsolutePath());
            writeProperties(newProps, bakPropFile, newPropFile);

            printDebug("New properties added: " + newProps.size() + " size of all properties to write: " + props.size());
        } else {
            // No old file exists, so the tools helper writes the whole property set under the
            // current name, with no comments to preserve.
            String propFileName = getPropFileName();

            try {
                printInfo("Create file and store properties for " + propFileName);
                tools.storeProperties(props, new File(parentDir, propFileName));
            } catch (IOException io) {
                throw new OSGiException("Could not store properties for " + propFileName, io);
            }
        }

        printDebug("storeProperties: EXIT");
    }

    /**
     * The current values are passed in as a copy. The merge result replaces props through
     * setProperties, which also re-applies the port and its suffix.
     */
    public void mergeProperties(Properties newProperties, boolean resetDefaults)
        throws OSGiException
    {
        try {
            initTools();

            setProperties(tools.mergeProperties(newProperties, getProperties(), resetDefaults, false));
        } catch (ToolException te) {
            throw new OSGiException("Could not merge properties for: " + name, te);
        }

        isModified = true;
    }
}

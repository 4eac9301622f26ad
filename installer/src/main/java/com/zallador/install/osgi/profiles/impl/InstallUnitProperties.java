package com.zallador.install.osgi.profiles.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.osgi.profiles.DefaultInstallUnit;
import com.zallador.install.osgi.profiles.IInstallUnit;
import com.zallador.install.osgi.profiles.IInstallUnitProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Class for loading and store properties(attributes) for Installation Unit
 * <br /><br /><br />
 * <b>New properties format:</b> <br />
 *  <li> Obligatory properties:
 *      <ul>
 *          <li><i>IU_COUNT</i> ( The count of registered Install Units for the current product. ) </li>
 *          <li><i>IU_ID.<b>#index</b></i>( For each Install Unit is provided ID:
 *              <br />IU_ID.1 = com.zallador.iu.id
 *              <ul>
 *                  <li>if the property is missed automatic will be generated</li>
 *                  <li>#index - start from 1 and represent the Install Unit registered for the given product </li>
 *              </ul>
 *              </li>
 *          <li><i>IU_TYPE.#index</i> ( Type of Installation Unit:
 *                  <br />IU_TYPE.1 = common/special
 *                  <ul>
 *                      <li>if missed will be set as common</li>
 *                  </ul>
 *              </li>
 *          <li><i>JAR_LOCATION</i> ( Location of the Installation Unit )</li>
 *          <li><i>CLASS_NAME.#index</i> ( Class name of the Installation Unit: <br />
 *              CLASS_NAME.1 = com.zallador.custom.mycustomInstallUnit </li>
 *          <li><i>IU_VERSION</i> ( Version of the Installation Unit )</li>
 *          <li><i>IU_INSTALLED_IN.#index</i>( contains products with IDs in which this IU is used. It could be more than one products, separated by Comma:
 *              <br />IU_INSTALLED_IN.1=com.zallador.yad,com.zallador.cg
 *              <ul>
 *                  <li>if missed it's set as empty</li>
 *              </ul>
 *              </li>
 *      </ul>
 *  </li>
 *  <li> Optional properties:
 *      <ul>
 *          <li><i>property.#index.#key</i> ( Properties for the Install Unit. E.g.:
 *              <br />property.1.com.zallador.platform.addon.Test.TEST_NAME=WORKS
 *              <br />property.2.com.zallador.platform.addon.Test.TEST_NAME=NOT-WORKS )
 *              <ul>
 *                  <li>#index - representation of the Install Unit</li>
 *              </ul>
 *          </li>
 *      </ul>
 * </li>
 *
 * Template properties file:
 * <pre>
    <code>
        <b>IU_COUNT</b>=#number_total_count_install_units
        <b>IU_ID.1</b>=#Install_Unit_ID
        <b>IU_TYPE.1</b>=#common/special
        <b>JAR_LOCATION</b>=#path_to_jar
        <b>CLASS_NAME.1</b>=#fully_qualified_class_name_of_IU
        <b>IU_VERSION</b>=#jar_version
        <b>IU_INSTALLED_IN.1</b>=#products_in_which_this_is_installed_separated_by_comma

        <b>property.1.</b>#property_that_can_be_accessed_by_the_class_over_InstallUnitProperties
    </code>
 * </pre>
 * <br /><br /><br />
 * <b><u>Old Properties format</u></b> (no IU_COUNT) <br />
 *  Example:
 *  <ul>
 *      <li>com.zallador.plaform.addon.Test_install_unit.conf
 *          <ul>
 *              <li><b>IU_VERSION</b> - version of the installation unit. </li>
 *              <li><b>JAR_LOCATION</b> contains a location from which jar file could be obtained. </li>
 *              <li><b>CLASS_NAME</b> contains the class name of the single, common installation unit. </li>
 *              <li><b>property.#key</b> - any number of the properties to be used by installation. </li>
 *          </ul>
 *      </li>
 *  </ul>
 */
public class InstallUnitProperties implements IInstallUnitProperties {

    /**
     * Logger utility class ID
     */
    private static final String ID = InstallUnitProperties.class.getSimpleName();
    /**
     * Constant for generating automatic IU_ID
     */
    private static final String ID_CONST= "_InstallUnitID";

    /*
     * Constants for loading properties file
     */
    private static final String CONF_FILE = "_install_unit.conf";
    private static final String INSTALL_DIR = "install";

    /*
     * Constant - the manifest attribute holding the version
     */
    private static final String MANIFEST_VER_ID = "Implementation-Version";

    /*
     * Constants for the current class
     */
    private static final String IU_PROPERTIES = "PROPERTIES";
    /**
     * Optional keys read as "property.<index>.<key>" in the new format and "property.<key>" in the
     * old one.
     */
    private static final String PROP_PREF = "property.";
    private static final String IU_ID = "IU_ID";
    private static final String IU_TYPE = "IU_TYPE";
    private static final String IU_INSTALLED_IN = "IU_INSTALLED_IN";
    private static final String IU_COUNT = "IU_COUNT";

    /**
     * Private variables
     */
    private Properties conf; //configurable and read only properties
    private ITools tools;
    private IInstallerAccess installerAccess; //installer access
    private File propFile; //the properties file to store the properties
    /**
     * Keyed by Install Unit ID. Each value holds CLASS_NAME, IU_ID and IU_TYPE strings, an
     * IU_INSTALLED_IN list of product names and an optional PROPERTIES object. Insertion order
     * decides which "common" unit is found first and which index each unit gets when stored.
     */
    private LinkedHashMap<String, Map<String, Object>> installUnits; //information for all install units in the given properties file
    private String iuProd; //the product prop name
    private boolean isVersionSet; //if it is set the version of install unit - set by loadConfiguration or setLocation
    private boolean isLocationSet; //if it is set the location of install unit - set by loadConfiguration or setLocation

    private void printDebug(String message) {
        DebugLog.debug(16, ID + "> " + message);
    }

    private void printInfo(String message) {
        DebugLog.debug(15, ID + "> " + message);
    }

    private void printWarning(String message) {
        DebugLog.debug(13, ID + "> " + message);
    }

    private void printError(String message) {
        DebugLog.debug(12, ID + "> " + message);
    }

    /**
     * Returns the install unit if such is set in the current properties file
     * @param iuProps map containing the install unit info
     * @return IInstallUnit
     */
    private IInstallUnit getInstallUnit(Map<String, Object> iuProps){
        if(iuProps == null){
            return null;
        }

        IInstallUnit iu = null;

        // Both the properties file and the jar at JAR_LOCATION must exist; otherwise null is
        // returned without trying to load anything.
        if (exists()) {
            File jarFile = getLocation();
            String className = (String)iuProps.get("CLASS_NAME");
            URL url = null;
            try {
                // Builds a URL of the form "jar:file:/abs/path.jar!/" so that classes are read
                // from the jar root.
                url = new URL("jar", "", "file:" + jarFile.getAbsolutePath() + "!/");
            } catch (MalformedURLException e) {
                printError("Could not create URL from jar: " + jarFile.getAbsolutePath() + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
                printInfo("getInstallUnit: EXIT");
                return iu;
            }

            printDebug("Creating new class loader...");

            // The installer's class loader is the parent, so classes such as IInstallUnit are
            // resolved through it first. It stays open for the classes the unit loads when it runs.
            try {
                URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { url }, installerAccess.getInstallerClassLoader());

                printDebug("Setting context class loader...");
                // The thread's context class loader is not restored, so it still points at this
                // loader after the method returns.
                Thread.currentThread().setContextClassLoader(classLoader);
                printDebug("Loading class: " + className);
                // Passing true runs the class's static initializers during this call.
                Class<?> loadedClass = Class.forName(className, true, classLoader);
                Class<? extends IInstallUnit> runClass = loadedClass.asSubclass(IInstallUnit.class);
                printDebug("Getting constructor for class: " + className);
                Constructor<? extends IInstallUnit> constr = runClass.getConstructor();
                printInfo("Creating instance of class: " + className);
                iu = constr.newInstance();
                // Only DefaultInstallUnit subclasses receive the stored type, ID, properties and
                // products; other implementations get just the no-argument constructor. The type
                // flag is true only for the exact string "common".
                if(iu instanceof DefaultInstallUnit){
                    ((DefaultInstallUnit)iu).setInstallUnitType("common".equals((String)iuProps.get(IU_TYPE)));
                    ((DefaultInstallUnit)iu).setInstallUnitID((String)iuProps.get(IU_ID));
                    Properties iuProperties = (Properties)iuProps.get(IU_PROPERTIES);
                    if(iuProperties != null){
                        ((DefaultInstallUnit)iu).setInstallUnitProperties(iuProperties);
                    }

                    // The list is copied into an array, so later changes to the list do not reach
                    // the created instance.
                    ArrayList<String> installedIn = (ArrayList<String>)iuProps.get(IU_INSTALLED_IN);
                    if(installedIn != null){
                        String[] installedInArray = installedIn.toArray(new String[installedIn.size()]);
                        ((DefaultInstallUnit)iu).setInstalledInProducts(installedInArray);
                    }
                }
                printInfo("getInstallUnit: EXIT");

            } catch (ClassNotFoundException e) {
                printError("Could not load class: " + className + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
            } catch (SecurityException e) {
                printError("Could not get constructor for class: " + className + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
            } catch (NoSuchMethodException e) {
                printError("Could not get constructor for class: " + className + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
            } catch (IllegalArgumentException e) {
                printError("Could not create instance of class: " + className + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
            } catch (InstantiationException e) {
                printError("Could not create instance of class: " + className + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
            } catch (IllegalAccessException e) {
                printError("Could not create instance of class: " + className + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
            } catch (InvocationTargetException e) {
                printError("Could not create instance of class: " + className + "\nReason: " + e.getMessage());
                DebugLog.printStackTrace(e);
            }
        }

        return iu;
    }

    /**
     * Prepares the tools for working
     * @param installerAccess
     */
    private InstallUnitProperties(IInstallerAccess installerAccess) {

        // If the tools factory throws, the error is only logged and construction continues.
        this.installerAccess = installerAccess;
        installUnits = new LinkedHashMap<>();
        conf = new Properties();

        try {
            tools = InstallerToolsFactory.getTools(installerAccess);
        } catch (ToolException e) {
            printError("Could not get ITools instance.\nReason: " + e.getMessage());
        }
    }

    /**
     * Loads IU properties for given index.
     * @param i IU index
     * @param conf The loaded properties
     * @return <code>Properties</code> if such is found or <code>null</code> if it is misssing.
     */
    private Properties getIUProperties(int i, Properties conf){

        // Properties.keys() has no defined order, so the entries do not follow the order in the
        // file.
        Properties iuOtherProps = null;

        String num;
        String key;
        String iuKey;

        Enumeration<Object> keys = conf.keys();

        while(keys.hasMoreElements()){
            key = (String)keys.nextElement();

            //continue if different from properties key
            if(!key.startsWith(PROP_PREF)){
                continue;
            } else{
                //substract the index and continue if different than current i
                iuKey = key.substring(PROP_PREF.length());
                int dotIndex = iuKey.indexOf('.');
                // The index is the text between the prefix and the next dot, so it may have
                // several digits. For example "property.12.com.x.NAME" gives num "12", and
                // dropping "12." below leaves the key "com.x.NAME". Keys whose index differs from
                // i are skipped.
                num = dotIndex > 0 ? iuKey.substring(0, dotIndex) : iuKey.substring(0,1);

                //if different, get the next property
                if(!num.equals(String.valueOf(i))){
                    continue;
                } else{
                    //add one more for delimiter .
                    iuKey = iuKey.substring(num.length() + 1);

                    // Stays null when no key carries index i, so callers can tell "no optional
                    // properties" from an empty set.
                    if(iuOtherProps == null){
                        iuOtherProps = new Properties();
                    }

                    iuOtherProps.setProperty(iuKey, conf.getProperty(key));

                }
            }
        }

        return iuOtherProps;
    }

    /**
     * Returns the Install Unit's type
     * @param index - index of the current Install Unit
     * @return the type, "common" if missing
     */
    private String getInstallUnitType(int index){
        String iuTypeKey = IU_TYPE + '.' + index;
        String iuType = conf.getProperty(iuTypeKey);

        /*
         * Set IU_TYPE to common if missed.
         */
        if (iuType == null || iuType.isEmpty()){
            printWarning("Could not get Install Unit's type. Setting it to common type if such is not registered. Otherwise it will be set as special type.");
            iuType = "common";
        }

        return iuType;
    }

    /**
     * Returns the <code>Install Unit</code> ID
     * @param index - index of the current IU
     * @return the ID, generated if missing
     */
    private String getInstallUnitID(int index){
        String iuIDKey = IU_ID + '.' + index;
        String iuID = conf.getProperty(iuIDKey);

        /*
         * Set IU_ID if missed. Generate as product prop + ID_CONST + '.' + index.
         */
        if (iuID == null || iuID.isEmpty()){
            printWarning("Could not get Install Unit ID. Automatic generated value will be used.");
            // Example: product prop "com.x.p" and index 2 give "com.x.p_InstallUnitID.2".
            iuID = iuProd + ID_CONST + '.' + index;
        }

        return iuID;
    }

    /**
     * Store the  current Install Unit properties file if such are set all mandatory properties.
     * @return <b>true</b> if it is successful, <b>false</b> - otherwise.
     */
    protected boolean store() {

        // Nothing is written unless a version, a location and at least one unit with a class name
        // are present.
        if(!isVersionSet){
            printError("Version for the Install Unit is not set." );
            return false;
        }

        if(!isLocationSet){
            printError("Location for the Install Unit is not set." );
            return false;
        }

        boolean foundOneClass = false;
        Set<Map.Entry<String, Map<String, Object>>> iuEntrySet = installUnits.entrySet();
        for(Map.Entry<String, Map<String, Object>> installUnitEntry : iuEntrySet){
            String iuID = installUnitEntry.getKey();

            Map<String, Object> iuProps = installUnitEntry.getValue();

            String iuClass = (String)iuProps.get("CLASS_NAME");
            // The loop stops at the first unit that has a class name. Units without one are not
            // removed and are still written below.
            if( iuClass == null || iuClass.length() == 0){
                printError("Not set class name for Install Unit with ID: " + iuID);
                continue;
            } else{
                foundOneClass = true;
                break;
            }
        }

        if(!foundOneClass){
            printError("There is no Install Unit added." );
            return false;
        }

        // Parent directories and the file are created on the first store.
        if(!propFile.exists()){
            File parentDir = propFile.getParentFile();

            if(!parentDir.exists()){
                if(!parentDir.mkdirs()){
                    printError("Could not create parent directories: " + parentDir.getAbsolutePath() );
                    return false;
                }
            }

            try {
                // false means the file appeared in the meantime, and the write below still goes
                // ahead.
                if(!propFile.createNewFile()){
                    printDebug("Properties file already exists.");
                }
            } catch (IOException e) {
                printError("Could not create properties file: " + propFile.getAbsolutePath() + "\nReason: " + e.getMessage());
                return false;
            }
        }

        //sort the properties
        SortedInstallUnitProperties storeProps = new SortedInstallUnitProperties();
        // Records the write order for SortedInstallUnitProperties: root keys first, then each
        // unit's keys in map order.
        ArrayList<String> keysList = new ArrayList<String>();

        /*
         * Add mandatory properties
         * IU_VERSION, JAR_LOCATION and IU_COUNT are in root, followed by the IU_#index properties.
         */
        storeProps.put("IU_VERSION", conf.getProperty("IU_VERSION"));
        // Only IU_VERSION, JAR_LOCATION and IU_COUNT are written as root keys, and other root keys
        // in conf are not kept. An old-format file is therefore rewritten in the new format.
        keysList.add("IU_VERSION");
        storeProps.put("JAR_LOCATION", conf.getProperty("JAR_LOCATION"));
        keysList.add("JAR_LOCATION");
        // IU_COUNT counts every unit in the map, matching the indices 1 to size written below.
        storeProps.put(IU_COUNT, String.valueOf(installUnits.size()));
        keysList.add(IU_COUNT);

        // Indices are renumbered from 1 in map order, so they need not match the ones read. For
        // example, if unit 2 of 3 had no class name on load, the old unit 3 is written as unit 2.
        int counter = 1;
        Map<String, Object> iuProps;
        for(Map.Entry<String, Map<String, Object>> installUnitEntry : iuEntrySet){
            iuProps = installUnitEntry.getValue();

            String iuIDKey = IU_ID + '.' + counter;
            String iuTypeKey = IU_TYPE + '.' + counter;
            String iuClassKey = "CLASS_NAME" + '.' + counter;
            String iuInstalledInKey = IU_INSTALLED_IN + '.' + counter;

            storeProps.put(iuIDKey, iuProps.get("IU_ID"));
            keysList.add(iuIDKey);

            storeProps.put(iuTypeKey, iuProps.get("IU_TYPE"));
            keysList.add(iuTypeKey);

            Object iuClassValue = iuProps.get("CLASS_NAME");
            storeProps.put(iuClassKey, iuClassValue != null ? iuClassValue : "");
            keysList.add(iuClassKey);

            ArrayList<String> installedInList = (ArrayList<String>)iuProps.get(IU_INSTALLED_IN);
            // Products are joined with commas, e.g. [a, b] gives "a,b". A missing or empty list
            // gives "".
            StringBuilder installedInValue = new StringBuilder();
            if(installedInList != null){
                String installedProp;
                boolean isFirst = true;
                for(Iterator<String> iterator = installedInList.iterator(); iterator.hasNext();){
                    installedProp = iterator.next();
                    if(!isFirst){
                        installedInValue.append(',');
                    } else{
                        isFirst = false;
                    }

                    installedInValue.append(installedProp);
                }
            }

            storeProps.put(iuInstalledInKey, installedInValue.toString());
            keysList.add(iuInstalledInKey);

            /*
             * Add optional properties
             */
            Properties iuOtherProperties = (Properties)iuProps.get(IU_PROPERTIES);
            if(iuOtherProperties != null){
                Set<Map.Entry<Object, Object>> iuOtherEntries = iuOtherProperties.entrySet();
                for(Map.Entry<Object, Object> iuOtherEntry : iuOtherEntries){
                    // Example: counter 2 and key "com.x.NAME" give "property.2.com.x.NAME", the
                    // form getIUProperties reads back.
                    String otherPropKey = PROP_PREF + counter + '.' + iuOtherEntry.getKey();
                    storeProps.put(otherPropKey, iuOtherEntry.getValue());
                    keysList.add(otherPropKey);
                }
            }
            counter++;
        }

        // Files.newOutputStream truncates an existing file, so the whole file is replaced.
        try (OutputStream os = Files.newOutputStream(propFile.toPath());) {
            storeProps.setOrderKeys(keysList);
            storeProps.store(os, "Intsall Units for " + iuProd);
        } catch (IOException e) {
            printError("Could not store properties in file:" + propFile.getAbsolutePath() + "\nReason: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Clears the current properties.
     */
    protected final void clear() {
        // The version and location flags are not reset here.
        conf.clear();
        installUnits.clear();
    }

    /**
     * Remove the current properties file and the directory containing it if contains only it.
     */
    protected void removeInstallUnits() {
        //remove the location of install Unit properties file
        if (propFile.exists() && !propFile.delete()) {
            //if could not be delete, delete on exit
            propFile.deleteOnExit();
        }

        //try to remove parent dir
        File parentDir = propFile.getParentFile();

        //try to remove only if there are not any files in this folder.
        //it is used by other Install Unit
        if(parentDir.exists()){
            String[] filesList = parentDir.list();
            // list() returns null when the directory cannot be read, and that case is treated as
            // empty. Only an empty directory is removed, so a folder still shared with another
            // unit's file stays.
            if (filesList == null || filesList.length == 0) {
                if (!parentDir.delete()) {
                    // Falls back to deletion when the JVM exits.
                    parentDir.deleteOnExit();
                }
            }
        }
    }

    /**
     * Returns the first <code>Install Unit</code> set as "common" in the provided properties
     * @return the common install unit or <code>null</code>
     */
    protected IInstallUnit getCommonInstallUnit(){
        // Returns the first unit of type "common" in map order. The result is also null when that
        // unit cannot be instantiated or the jar is missing.
        printInfo("getCommonInstallUnit: ENTER");

        Map<String, Object> iuProps = getCommonInstallUnitProps();
        if(iuProps != null){
            return getInstallUnit(iuProps);
        }

        printInfo("getCommonInstallUnit: EXIT");
        return null;
    }

    /**
     * Returns the values of the first unit of type "common" in map order, or <code>null</code>
     * when there is none.
     */
    private Map<String, Object> getCommonInstallUnitProps(){
        for(Map<String, Object> iuProps : installUnits.values()){
            if("common".equals(iuProps.get(IU_TYPE))){
                return iuProps;
            }
        }
        return null;
    }

    protected IInstallUnit getInstallUnit(String installUnitID){
        return getInstallUnit(installUnits.get(installUnitID));
    }

    protected IInstallUnit[] getInstallUnits(String[] installUnitIDs){
        ArrayList<IInstallUnit> result = new ArrayList<IInstallUnit>();
        IInstallUnit installUnit;
        Set<Map.Entry<String, Map<String, Object>>> iuEntrySet = installUnits.entrySet();
        for(Map.Entry<String, Map<String, Object>> installUnitEntry : iuEntrySet){
            if(installUnitIDs != null && !Arrays.asList(installUnitIDs).contains(installUnitEntry.getKey())){
                continue;
            }
            installUnit = getInstallUnit(installUnitEntry.getValue());
            // Units that cannot be instantiated are left out, so the array can be shorter than the
            // map.
            if(installUnit != null){
                result.add(installUnit);
            }
        }

        return result.toArray(new IInstallUnit[result.size()]);
    }

    /**
     * Returns the Provided <code>Install Unit</code> IDs by the current properties file
     * @return the registered IDs
     */
    protected String[] getRegisteredInstallUnitIDs(){
        printInfo("getProvidedInstallUnits: ENTER");

        // IDs are returned in insertion order.
        ArrayList<String> ius = new ArrayList<>(installUnits.keySet());

        printInfo("getProvidedInstallUnits: EXIT");
        return ius.toArray(new String[ius.size()]);
    }

    /**
     * Returns all registered <code>Install Units</code>
     * @return the registered install units
     */
    protected IInstallUnit[] getRegisteredInstallUnits(){
        printInfo("getRegisteredInstallUnits: ENTER");

        if(installUnits.isEmpty()){
            return new IInstallUnit[0];
        }

        ArrayList<IInstallUnit> ius = new ArrayList<>();
        Set<Map.Entry<String, Map<String, Object>>> iuEntrySet = installUnits.entrySet();
        for(Map.Entry<String, Map<String, Object>> installUnitEntry : iuEntrySet){
            // Units that cannot be instantiated appear as null entries, so the array length always
            // equals the number of registered units.
            ius.add(getInstallUnit(installUnitEntry.getValue()));
        }

        printInfo("getRegisteredInstallUnits: EXIT");
        return ius.toArray(new IInstallUnit[ius.size()]);
    }


    /**
     * Adds the product to the Installed in list of the provided <code>Install Unit</code>.<br />
     * If it is set as null it will be add to the installedIn property of the common InstallUnit, which could be used anywhere.
     * @param installUnitID
     * @param propName
     * @see IInstallUnitProperties
     */
    protected void addInstalledIn(String installUnitID, String propName){
        Map<String, Object> iuProps = null;

        // A null ID selects the first unit of type "common".
        if(installUnitID == null){
            //add to the common iu specifying with common IU_TYPE. It is the first value
            iuProps = getCommonInstallUnitProps();
        } else{
            iuProps = installUnits.get(installUnitID);
        }

        if(iuProps != null){
            ArrayList<String> installedInList = (ArrayList<String>)iuProps.get(IU_INSTALLED_IN);
            if(installedInList == null){
                // The list is created on demand, because units loaded from the old format or made
                // by setProperties have none.
                installedInList = new ArrayList<>();
                iuProps.put(IU_INSTALLED_IN, installedInList);
            }

            // Each product is added once, and duplicates are ignored.
            if(!installedInList.contains(propName)){
                installedInList.add(propName);
            }
        }
    }
    /**
     * Removes the product from the installedIn property of the given Install Unit. If it is set as null, the name will be removed from the installedIn properties of the common install unit
     * @param installUnitID
     * @param propName
     * @see IInstallUnitProperties
     */
    protected void removeInstalledIn(String installUnitID, String propName){
        Map<String, Object> iuProps = null;

        if(installUnitID == null){
            //remove from the common iu specifying with common IU_TYPE. It is the first value
            iuProps = getCommonInstallUnitProps();
        } else{
            iuProps = installUnits.get(installUnitID);
        }

        if(iuProps != null){
            List<String> installedInList = (List<String>)iuProps.get(IU_INSTALLED_IN);
            if(installedInList != null && installedInList.contains(propName)){
                // Removes the first match only. A list loaded from a file may still hold
                // duplicates.
                installedInList.remove(propName);
            }
        }
    }

    /**
     * Instantiates the InstallUnitProperties.<br />
     * <b><u>NOTE:</u></b> For update prefer use of InstallUnitProperties(IInstallerAccess installerAccess, File installUnitFile).
     * @param installerAccess - the access to Installer daemon object
     * @param prodProp - the product property name
     * @param shouldLoad - if should load the configuration
     */
    protected InstallUnitProperties(IInstallerAccess installerAccess, String prodProp, boolean shouldLoad) {
        // The file is "<platform dir>/install/<prodProp>_install_unit.conf", e.g. prodProp
        // "com.x.p" gives "com.x.p_install_unit.conf".
        this(installerAccess);

        this.iuProd = prodProp;

        IOSGiUtils osgiTools = new OSGiUtilsImpl(installerAccess);

        File platformDir = osgiTools.getPlatformDir();

        File propConfDir = new File(platformDir, INSTALL_DIR);

        this.propFile = new File(propConfDir, prodProp + CONF_FILE);

        // Without loading, the map is empty and both flags are false until setLocation is called.
        if(shouldLoad){
            loadConfiguration();
        }
    }

    /**
     * Instantiates the InstallUnitProperties using currentInstall Unit
     * @param installerAccess - the access to Installer daemon object
     * @param iuFile - the properties file
     */
    public InstallUnitProperties(IInstallerAccess installerAccess, File iuFile) {
        this(installerAccess);

        //get product id
        String fileName = iuFile.getName();
        // Example: "com.x.p_install_unit.conf" gives product prop "com.x.p". A name without the
        // suffix, or one made only of the suffix, is used whole.
        int index = fileName.indexOf(CONF_FILE);
        if(index > 0){
            this.iuProd = fileName.substring(0, index);
        } else {
            this.iuProd = fileName;
        }

        this.propFile = iuFile;
        loadConfiguration();
    }

    /**
     * Instantiates the InstallUnitProperties.
     * <b><u>NOTE:</u></b> For update use of InstallUnitProperties(IInstallerAccess installerAccess, File installUnitFile).
     * @param installerAccess - the access to Installer daemon object
     * @param prodProp - the product property name
     */
    public InstallUnitProperties(IInstallerAccess installerAccess, String prodProp) {
        this(installerAccess, prodProp, false);
    }

    /**
     * Loads the properties from the properties file.
     */
    public final void loadConfiguration() {
        // Clearing first stops a reload from merging with units loaded or added earlier. The
        // version and location flags are refreshed only when the file exists.
        clear();

        if (propFile.exists()) {
            try {
                // conf is replaced, not merged, so root values set earlier by setLocation are lost
                // on reload.
                conf = tools.loadProperties(propFile);

                // Only the presence of these keys is checked, not their values.
                isVersionSet = conf.containsKey("IU_VERSION");
                isLocationSet = conf.containsKey("JAR_LOCATION");

                Map<String, Object> iuProps;

                if(conf.containsKey(IU_COUNT)){
                    String iuCountS = conf.getProperty(IU_COUNT);
                    if(iuCountS != null){
                        // IU_COUNT must be a decimal integer. Indices 1 to IU_COUNT inclusive are
                        // read, and gaps are allowed.
                        int iuCount = Integer.parseInt(iuCountS);

                        String iuClass;
                        String iuClassKey;
                        String iuInstalledInKey;
                        String iuID;
                        String iuType;
                        Properties iuOtherProps;
                        List<String> installedInProps;
                        String installedIn;
                        String prop;

                        for (int i = 1; i <= iuCount; i++) {
                            iuClassKey = "CLASS_NAME" + '.' + i;
                            iuClass = conf.getProperty(iuClassKey);


                            // A unit without a class name is left out of the map, so the next
                            // store drops it and renumbers the units after it.
                            if(iuClass == null || iuClass.isEmpty()){
                                printError("Could not get class for Install Unit. Removing configuration for Install Unit# " + i);
                                continue;
                            }

                            iuID = getInstallUnitID(i);

                            iuType = getInstallUnitType(i);

                            installedInProps = new ArrayList<String>();
                            iuInstalledInKey = IU_INSTALLED_IN + '.' + i;
                            installedIn = conf.getProperty(iuInstalledInKey);
                            if(installedIn != null){
                                // A value with no comma is kept as a single entry, and an empty
                                // value gives no entry.
                                // Other values are split on commas and empty tokens are dropped,
                                // e.g. "a,,b" gives [a, b].
                                if(!installedIn.isEmpty() && installedIn.indexOf(',') < 0){
                                    installedInProps.add(installedIn);
                                } else{
                                    StringTokenizer tokens = new StringTokenizer(installedIn, ",");
                                    while(tokens.hasMoreTokens()){
                                        prop = tokens.nextToken();
                                        installedInProps.add(prop);
                                    }
                                }
                            }

                            iuOtherProps = getIUProperties(i, conf);
                            iuProps = new HashMap<String, Object>();
                            iuProps.put("CLASS_NAME", iuClass);
                            iuProps.put(IU_ID, iuID);
                            iuProps.put(IU_TYPE, iuType);
                            iuProps.put(IU_INSTALLED_IN, installedInProps);

                            if(iuOtherProps != null){
                                iuProps.put(IU_PROPERTIES, iuOtherProps);
                            }

                            // The map is keyed by ID, so a later index with the same ID replaces
                            // the earlier entry but keeps the earlier position in iteration order.
                            installUnits.put(iuID, iuProps);
                        }
                    }
                } else{
                    //support of old format
                    String iuClass = conf.getProperty("CLASS_NAME");
                    // Removed so that, in the old format, conf keeps only root keys and load()
                    // returns no class name.
                    conf.remove("CLASS_NAME");

                    String key;

                    Properties iuOtherProps = null;
                    Enumeration<Object> keys = conf.keys();
                    while(keys.hasMoreElements()){
                        key = (String)keys.nextElement();

                        if(!key.startsWith(PROP_PREF)){
                            continue;
                        } else{
                            String propKey = key.substring(PROP_PREF.length());

                            if(iuOtherProps == null){
                                iuOtherProps = new Properties();
                            }

                            // Old-format keys have no index, so "property.com.x.NAME" becomes
                            // "com.x.NAME".
                            iuOtherProps.setProperty(propKey, conf.getProperty(key));

                            //remove the property so conf would contain only installer unit properties
                            conf.remove(key);
                        }
                    }

                    iuProps = new HashMap<>();

                    iuProps.put(IU_TYPE, "common");
                    iuProps.put("CLASS_NAME", iuClass);

                    //generate for default
                    String iuID = iuProd + ID_CONST;
                    // Old-format IDs have no ".index" suffix, unlike the IDs generated for the new
                    // format; setClassName and setProperties use the same form. No IU_INSTALLED_IN
                    // list is created here, and addInstalledIn creates it on demand.
                    iuProps.put(IU_ID, iuID);

                    if(iuOtherProps != null){
                        iuProps.put(IU_PROPERTIES, iuOtherProps);
                    }

                    installUnits.put(iuID, iuProps);
                }
            } catch (IOException e) {
                printError("Could not load properties from file: " + propFile.getAbsolutePath() + "\nReason: " + e.getMessage() );
            }
        }
    }

    @Override
    /**
     * Loads the Install Unit configuration and returns the values obj
     * @return the loaded properties
     */
    public Properties load() {
        // Returns conf itself, not a copy, so a caller's changes affect the IU_VERSION and
        // JAR_LOCATION that store writes. For the old format, conf no longer holds CLASS_NAME or
        // property.* keys.
        this.loadConfiguration();
        return conf;
    }

    @Override
    public void setLocation(File jarFile) {
        // The canonical path is preferred, and the absolute path is kept if it cannot be resolved.
        String location = jarFile.getAbsolutePath();
        try {
            location = jarFile.getCanonicalPath();
        } catch (IOException e) {
            printError("Could not get canonical path of file: " + location + "\nReason: " + e.getMessage());
        }
        conf.setProperty("JAR_LOCATION", location);
        isLocationSet = true;

        String[] products = null;
        //get the product ID
        if(installerAccess.isInstaller()){
            products = InstallerUtils.findRemoteProducts(installerAccess, this.iuProd, true, false);
        } else{
            products = InstallerUtils.findLocalProducts(installerAccess, this.iuProd, true, false);
        }

        if(products == null || products.length == 0){
            //try with force
            products = InstallerUtils.findLocalProducts(installerAccess, this.iuProd, false, true);
        }

        String prodID = null;
        if( products != null && products.length > 0){
            prodID = products[0];
        }

        String ver = null;

        //get the version based on the product settings
        if(prodID != null){
            // The version comes from the installed product when one is found, otherwise from the
            // jar manifest's Implementation-Version.
            InstallerProductProps productProps = installerAccess.getInstallerProductProps();
            ver = productProps.productVersionString(prodID, installerAccess.getEncryptionLevel());
            conf.setProperty("IU_VERSION", ver);
            isVersionSet = true;
        } else{
            //could be set from directly install with manifest Version
            try(  JarFile jar = new JarFile(jarFile);){
                Manifest manifest = jar.getManifest();
                if(manifest != null){
                    ver = manifest.getMainAttributes().getValue(MANIFEST_VER_ID);
                }
                if(ver != null){
                    conf.setProperty("IU_VERSION", ver);
                    isVersionSet = true;
                } else{
                    printError("Could not get version from jar: " + location);
                }
            } catch (IOException e) {
                printError("Could not get version from jar: " + location + "\nReason: " + e.getMessage());
            }
        }
    }

    @Override
    public void setClassName(String className) {
        // Targets the first unit of type "common". On an empty map a new common unit is created
        // with ID "<product prop>_InstallUnitID".
        //add to the common iu specifying with common IU_TYPE. It is the first value
        Map<String, Object> iuProps = getCommonInstallUnitProps();
        if(iuProps == null){
            iuProps = new HashMap<>();
            iuProps.put(IU_TYPE, "common");

            String iuID = iuProd + ID_CONST;
            iuProps.put(IU_ID, iuID);

            iuProps.put(IU_INSTALLED_IN, new ArrayList<String>());

            installUnits.put(iuID, iuProps);
        }

        iuProps.put("CLASS_NAME", className);

    }

    @Override
    public void setProperties(Properties props){
        // Same targeting as setClassName, but no IU_INSTALLED_IN list is added, and store writes
        // an empty value for it.
        //add to the common iu specifying with common IU_TYPE. It is the first value
        Map<String, Object> iuProps = getCommonInstallUnitProps();
        if(iuProps == null){
            iuProps = new HashMap<>();
            iuProps.put(IU_TYPE, "common");

            String iuID = iuProd + ID_CONST;
            iuProps.put(IU_ID, iuID);

            installUnits.put(iuID, iuProps);
        }

        // The caller's Properties object is stored, not copied.
        iuProps.put(IU_PROPERTIES, props);
    }


    @Override
    public String getVersion() {
        return conf.getProperty("IU_VERSION");
    }

    @Override
    public File getLocation() {
        // JAR_LOCATION must be set, because new File(null) throws NullPointerException.
        String location = conf.getProperty("JAR_LOCATION");

        return new File(location);
    }

    @Override
    public String getClassName() {
        Map<String, Object> iuProps = getCommonInstallUnitProps();
        return iuProps != null ? (String)iuProps.get("CLASS_NAME") : null;
    }

    @Override
    public Properties getProperties() {
        Map<String, Object> iuProps = getCommonInstallUnitProps();
        return iuProps != null ? (Properties)iuProps.get(IU_PROPERTIES) : null;
    }


    @Override
    public boolean exists() {
        // Checks the properties file on disk but reads JAR_LOCATION from the in-memory conf.
        if (propFile.exists() && conf.getProperty("JAR_LOCATION") != null) {
            File location = getLocation();
            return location.exists();
        }

        return false;
    }

    @Override
    public String getProductProp(){
        return this.iuProd;
    }

    @Override
    public IInstallUnit getInstallUnit() {
        return getCommonInstallUnit();
    }

    @Override
    public boolean addInstallUnit(String className, String iuID, String type){
        return addInstallUnit(className, iuID, type, null);
    }

    @Override
    public boolean addInstallUnit(String className, String iuID, String type, Properties props){
        // IDs must be unique. A duplicate is rejected and the existing unit is left unchanged.
        if(installUnits.get(iuID) != null){
            printError("Already exists Install Unit with given ID: " + iuID);
            return false;
        }

        Map<String, Object> iuProps = new HashMap<>();
        iuProps.put(IU_ID, iuID);
        // The type is stored as given. Elsewhere only the exact string "common" counts as common.
        iuProps.put(IU_TYPE, type);
        iuProps.put("CLASS_NAME", className);
        iuProps.put(IU_INSTALLED_IN, new ArrayList<String>());

        if(props != null){
            iuProps.put(IU_PROPERTIES, props);
        }

        installUnits.put(iuID, iuProps);

        return true;
    }

    @Override
    public void removeInstallUnitByID(String installUnitID) {
        // An unknown ID leaves the map unchanged.
        printDebug("Remove Install Unit with ID: " + installUnitID);
        installUnits.remove(installUnitID);
    }

    @Override
    public void removeInstallUnitByClassName(String className) {
        Map<String, Object> iuProps;
        String iuID;
        for(Map.Entry<String, Map<String, Object>> installUnitEntry : installUnits.entrySet()){
            iuID = installUnitEntry.getKey();

            iuProps = installUnitEntry.getValue();

            if(className.equals(iuProps.get("CLASS_NAME"))){
                printDebug("Remove Install Unit with Class name: " + className);
                // Returning right after the removal stops the for-each from stepping over the
                // changed map, which would throw ConcurrentModificationException. Only the first
                // unit with that class name is removed.
                installUnits.remove(iuID);
                return;
            }
        }

    }
}

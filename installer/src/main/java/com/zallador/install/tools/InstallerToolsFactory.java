/*
 * Builds installer tool objects by reflection. Each getter looks up an implementation class name
 * in the InstallerTools.properties resource under a fixed key, then calls that class's public
 * constructor with a matching signature. The static getters take an IInstallerAccess. When given
 * null, they share one lazily built InstallerAccessIntrospection, kept in static fields together
 * with the install directory and mode flags. A null argument therefore needs setInstallDir first,
 * or disableInstallerAccess, which makes it resolve to null. The instance getters pass the
 * IInstallerAccess handed to the package-private constructor and leave that static state
 * untouched. All paths share the properties loaded into mProps.
 */
package com.zallador.install.tools;

import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.IInstallerPanel;
import com.wm.distman.install.InstallerAccessIntrospection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Implements IInstallerToolsFactory through its instance getters; the static getters form a
 * parallel entry point that needs no instance.
 */
public class InstallerToolsFactory implements IInstallerToolsFactory
{
  /**
   * Shared access, created lazily by createInstallerAccess and overwritten by every static getter
   * with the access it was given or created, so a later null-argument call reuses whatever the
   * last static getter stored.
   */
  private static IInstallerAccess m_installerAccess;
  /**
   * Directory passed to InstallerAccessIntrospection; it must be non-null before the first
   * null-argument static getter, and changing it later does not rebuild an access that is already
   * cached.
   */
  private static File             m_installDir;
  /**
   * Written only by disableInstallerAccess and read by isInstall and createInstallerAccess; it is
   * false until that call.
   */
  private static boolean          m_isInstall;
  /**
   * Cleared by disableInstallerAccess and never set back to true in this class, so from then on
   * createInstallerAccess returns null.
   */
  private static boolean          useInstallerAccess   = true;

  /**
   * Messages for the OS guards; the guards run before any access is created or stored, so a
   * rejected call changes no static state.
   */
  private static final String USING_UNIX_TOOL_FOR_WINDOWS_IS_NOT_PERMITED      = "Using an UNIX Tool on Windows is not permitted.";
  private static final String USING_WIN_TOOL_FOR_UNIX_IS_NOT_PERMITED          = "Using an Windows Tool (WinTool) on Unix is not permitted.";

  /**
   * Keys looked up in InstallerTools.properties, each mapping to a fully qualified class name.
   * That class needs a public constructor whose parameter types equal the Class[] its getter
   * passes. For example, the class under VersionImplClassName needs both (String) and (String,
   * String) for the two getVersion overloads, and the one under PortManagerImplClassName needs
   * (IInstallerAccess, String) and (IInstallerAccess, IInstallerPanel).
   */
  private static final String RC_SCRIPT_TOOL_IMPL_CLASS_NAME                   = "RcScriptImplClassName";
  private static final String UNIX_TOOL_IMPL_CLASS_NAME                        = "UnixToolImplClassName";
  private static final String UNIX_REGISTRY_TOOL_IMPL_CLASS_NAME               = "UnixRegistryToolImplClassName";
  private static final String ENVIRONMENT_HELPER_IMPL_CLASS_NAME               = "EnvironmentHelperImplClassName";
  private static final String ECLIPSE_HELPER_IMPL_CLASS_NAME                   = "EclipseHelperImplClassName";
  private static final String PROCESS_HANDLER_IMPL_CLASS_NAME                  = "ProcessHandlerImplClassName";                // @deprecated
  private static final String ECLIPSE_FEATURE_IMPL_CLASS_NAME                  = "EclipseFeatureImplClassName";
  private static final String WIN_TOOLS_IMPL_CLASS_NAME                        = "WinToolsImplClassName";
  private static final String TOOLS_IMPL_CLASS_NAME                            = "ToolsImplClassName";
  private static final String FILE_COPY_TOOL_IMPL_CLASS_NAME                   = "FileCopyToolImplClassName";
  private static final String VARS_SUBSTITUTE_IMPL_CLASS_NAME                  = "VarsSubstituteImplClassName";
  /**
   * This key and the Eclipse P2 helper key below do not end in ImplClassName, so the properties
   * entries must use exactly these spellings.
   */
  private static final String EQUINOX_P2_WRAPPER_IMPL_CLASS_NAME               = "EquinoxP2Wrapper";
  private static final String VARS_UPDATER_IMPL_CLASS_NAME                     = "VarsUpdaterImplClassName";
  private static final String VERSION_IMPL_CLASS_NAME                          = "VersionImplClassName";
  private static final String ECLIPSE_P2_HELPER_IMPL_CLASS_NAME                = "EclipseP2HelperClassName";
  private static final String JVM_SETUP_UTILS_IMPL_CLASS_NAME                  = "JVMSetupUtilsImplClassName";
  private static final String PORT_MANAGER_IMPL_CLASS_NAME                     = "PortManagerImplClassName";

  /**
   * One monitor guards lazy creation of the shared access, the other the reload of mProps; each
   * loop's 10 ms wait is made on its own monitor, which releases it while waiting.
   */
  private static Object syncInstallerAccess = new Object();
  private static Object syncProperties      = new Object();

  /**
   * Access passed by every instance getter; only the package-private constructor sets it, so it is
   * null on the instances made through the private constructor, which exist only to reach
   * getProperties.
   */
  private IInstallerAccess introspectionService;

  /**
   * Loaded during class initialization; if the resource was missing then it stays null and getTool
   * retries the load on each call until one succeeds.
   */
  private static Properties mProps;

  /**
   * A load failure is only printed so that class initialization still completes; the problem
   * surfaces later as a ToolException from getTool.
   */
  static
  {
    try
    {
      mProps = new InstallerToolsFactory().getProperties();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  /**
   * Used only inside this class, as the receiver for the instance method getProperties.
   */
  private InstallerToolsFactory()
  {
  }

  
  /**
   * Package-private, so factory instances come from code in this package; each binds all its tools
   * to the given access.
   */
  InstallerToolsFactory(IInstallerAccess installerAccess)
  {
    this.introspectionService = installerAccess;
  }

  /**
   * Returns null when installer access is disabled. Otherwise it returns the cached access,
   * building an InstallerAccessIntrospection from m_installDir and m_isInstall on first use. The
   * check and creation run under syncInstallerAccess, so concurrent callers build it only once.
   */
  private static IInstallerAccess createInstallerAccess() throws ToolException
  {
    synchronized (syncInstallerAccess)
    {
      if (!useInstallerAccess)
      {
        return null;
      }

      // The check runs before anything is cached. If no directory was set, this call and every
      // later one throw until setInstallDir supplies one.
      if (m_installDir == null)
      {
        throw new ToolException("Install directory is not set.");
      }

      // The body runs at most once per call because the new object is assigned non-null. The 10 ms
      // wait releases the monitor after creation, and an interrupt there becomes a ToolException
      // even though the access is already cached for the next call.
      while (m_installerAccess == null)
      {
        m_installerAccess = new InstallerAccessIntrospection(m_installDir, m_isInstall);
        try
        {
          syncInstallerAccess.wait(10);
        }
        catch (InterruptedException e)
        {
          throw new ToolException(e);
        }
      }
    }
    return m_installerAccess;
  }

  /**
   * Reads the resource through this class's class loader, closing the stream even if load fails. A
   * missing resource throws IOException rather than returning empty properties, so callers never
   * get an empty map for an absent file.
   */
  private Properties getProperties() throws IOException
  {
    InputStream objResourceAsStream = getClass().getClassLoader().getResourceAsStream("InstallerTools.properties");

    Properties props = new Properties();

    if (objResourceAsStream != null)
    {
      try
      {
        props.load(objResourceAsStream);
      }
      finally
      {
        objResourceAsStream.close();
      }
      return props;
    }
    else
    {
      throw new IOException("Resource stream for InstallerTools.properties is not found!");
    }
  }

  /**
   * Shared reflective constructor call behind every getter: it makes sure mProps is loaded, maps
   * the key to a class name, loads that class with Class.forName and invokes the public
   * constructor whose parameter types equal paramTypes. Each reflective failure is rethrown as a
   * ToolException naming the key and class and keeping the cause; an exception thrown by the
   * constructor itself arrives wrapped in InvocationTargetException.
   */
  private static Object getTool(String strClassNameProp, Class[] paramTypes, Object parameters[])
    throws ToolException
  {
    InstallerToolsFactory itf = new InstallerToolsFactory();

    synchronized (syncProperties)
    {
      // Retry path for a load that failed in the static initializer. A successful load ends the
      // loop after one 10 ms wait, while a missing resource throws at once instead of looping.
      while (mProps == null)
      {
        try
        {
          mProps = itf.getProperties();
        }
        catch (IOException e)
        {
          throw new ToolException(e);
        }
        try
        {
          syncProperties.wait(10);
        }
        catch (InterruptedException e)
        {
          throw new ToolException(e);
        }
      }
    }

    // A key absent from the file yields null here; for example, with no UnixToolImplClassName
    // entry, getUnixTool fails with a message naming that key.
    String strClassName = mProps.getProperty(strClassNameProp);

    if (strClassName == null)
    {
      String msg =
        "Could not execute constructor for class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg);
    }
    
    Object objNewInstance = null;
    try
    {
      Class<?> objClass = Class.forName(strClassName);

      Constructor<?> objConstructor = objClass.getConstructor(paramTypes);

      // For the no-argument getters, parameters is null, which Constructor.newInstance accepts
      // when the constructor declares no parameters.
      objNewInstance = objConstructor.newInstance(parameters);
      
      return objNewInstance;
    }
    catch (ClassNotFoundException e)
    {
      String msg =
        "Could not get class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg, e);
    }
    catch (SecurityException e)
    {
      String msg =
        "You don't have access to constructor for class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg, e);
    }
    catch (NoSuchMethodException e)
    {
      String msg =
        "Could not get constructor for class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg, e);
    }
    catch (IllegalArgumentException e)
    {
      String msg =
        "Illegal arguments for constructor for class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg, e);
    }
    catch (InstantiationException e)
    {
      String msg =
        "Could not instantiate constructor for class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg, e);
    }
    catch (IllegalAccessException e)
    {
      String msg =
        "Could access constructor for class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg, e);
    }
    catch (InvocationTargetException e)
    {
      String msg =
        "Could not execute constructor for class: '" + strClassName +
        "' specified in properties file as: " +
        strClassNameProp;
      throw new ToolException(msg, e);
    }
  }
  
  /**
   * Turns off creation of the shared access for good. Afterwards, static getters called with a
   * null access pass null to the tool constructor and store null as the shared access. The
   * directory and flag are still recorded for getInstallDir and isInstall.
   */
  public static void disableInstallerAccess(File installDir, boolean isInstall) {
    useInstallerAccess = false;

    m_isInstall = isInstall;
    m_installDir = installDir;
  }
  
  public static boolean isInstall() {
    return m_isInstall;
  }
  
  /**
   * Needed before the first static getter is called with a null access, unless
   * disableInstallerAccess was used; an access that is already cached keeps its old directory.
   */
  public static void setInstallDir(File installDir) {
    m_installDir = installDir;
  }
  
  public static File getInstallDir() {
    return m_installDir;
  }

  /**
   * Pattern shared by the static getters: reject the wrong OS first, then resolve a null access
   * through createInstallerAccess, store the result as the shared access and construct the tool
   * with it. Here the product abbreviation is the second constructor argument.
   */
  public static IRcScriptTool getRcScriptTool(String strProductAbbreviation, IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (DistManUtils.isAnyWindows())
    {
      throw new ToolException(USING_UNIX_TOOL_FOR_WINDOWS_IS_NOT_PERMITED);
    }

    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    // Storing the caller's access makes it the one that later null-argument calls receive,
    // replacing any access built by introspection.
    m_installerAccess = objInstallerAccess;
    
    Object objNewInstance = getTool(RC_SCRIPT_TOOL_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class, String.class },
                                    new Object[] {objInstallerAccess, strProductAbbreviation});

    return (IRcScriptTool) objNewInstance;
  }

  public static IUnixTool getUnixTool(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (DistManUtils.isAnyWindows())
    {
      throw new ToolException(USING_UNIX_TOOL_FOR_WINDOWS_IS_NOT_PERMITED);
    }

    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(UNIX_TOOL_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IUnixTool) objNewInstance;
  }

  public static IUnixRegistryTool getUnixRegistryTool(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (DistManUtils.isAnyWindows())
    {
      throw new ToolException(USING_UNIX_TOOL_FOR_WINDOWS_IS_NOT_PERMITED);
    }

    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(UNIX_REGISTRY_TOOL_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IUnixRegistryTool) objNewInstance;
  }

  public static IEnvironmentHelper getEnvironmentHelper(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(ENVIRONMENT_HELPER_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IEnvironmentHelper) objNewInstance;
  }

  /**
   * @exclude
   * @deprecated
   */
  @Deprecated
  public static IProcessHandler getProcessHandler()
    throws ToolException
  {
    // The deprecated getters skip the access entirely and call a constructor taking no arguments
    // or only strings.
    Object objNewInstance = getTool(PROCESS_HANDLER_IMPL_CLASS_NAME,
                                    new Class[] { },
                                    null);
    return (IProcessHandler) objNewInstance;
  }

  public static IEclipseHelper getEclipseHelper(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(ECLIPSE_HELPER_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IEclipseHelper) objNewInstance;
  }

  /**
   * @exclude
   * @deprecated
   */
  @Deprecated
  public static IEclipseFeature createFeature(String id, String ver)
    throws ToolException
  {
    Object objNewInstance = getTool(ECLIPSE_FEATURE_IMPL_CLASS_NAME,
                                    new Class[] { String.class, String.class },
                                    new Object[] {id, ver});
    return (IEclipseFeature) objNewInstance;
  }

  /**
   * Mirror image of the Unix guards: proceeds only when DistManUtils.isAnyWindows() returns true.
   */
  public static IWinTool getWinTool(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (!DistManUtils.isAnyWindows())
    {
      throw new ToolException(USING_WIN_TOOL_FOR_UNIX_IS_NOT_PERMITED);
    }

    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(WIN_TOOLS_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IWinTool) objNewInstance;
  }

  public static ITools getTools(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(TOOLS_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (ITools) objNewInstance;
  }

  public static IFileCopyTool getFileCopyTool(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(FILE_COPY_TOOL_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IFileCopyTool) objNewInstance;
  }

  public static IEquinoxP2Wrapper getEquinoxP2Wrapper(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(EQUINOX_P2_WRAPPER_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IEquinoxP2Wrapper) objNewInstance;
  }

  public static IEclipseP2Helper getEclipseP2Helper(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(ECLIPSE_P2_HELPER_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IEclipseP2Helper) objNewInstance;
  }

  public static IVarsSubstitute getVarsSubstitute(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(VARS_SUBSTITUTE_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IVarsSubstitute) objNewInstance;
  }


  public static IVarsUpdater getVarsUpdater(IInstallerAccess objInstallerAccess)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }

    m_installerAccess = objInstallerAccess;

    Object objNewInstance = getTool(VARS_UPDATER_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class },
                                    new Object[] {objInstallerAccess});
    return (IVarsUpdater) objNewInstance;
  }

  /**
   * @exclude
   * @deprecated
   */
  @Deprecated
  public static IVersion getVersion(String ver)
    throws ToolException
  {
    // Shares its key with the two-argument overload; which constructor runs is decided only by the
    // Class[] passed.
    Object objNewInstance = getTool(VERSION_IMPL_CLASS_NAME,
                                    new Class[] { String.class },
                                    new Object[] {ver});
    return (IVersion) objNewInstance;
  }

  /**
   * @exclude
   * @deprecated
   */
  @Deprecated
  public static IVersion getVersion(String productID, String ver)
    throws ToolException
  {
    Object objNewInstance = getTool(VERSION_IMPL_CLASS_NAME,
                                    new Class[] { String.class, String.class },
                                    new Object[] {productID, ver});
    return (IVersion) objNewInstance;
  }

  /**
   * @exclude
   * @deprecated
   */
  @Deprecated
  public static IJVMSetupUtils getJVMSetupUtils()
    throws ToolException
  {
    Object objNewInstance = getTool(JVM_SETUP_UTILS_IMPL_CLASS_NAME,
                                    new Class[] { },
                                    null);
    return (IJVMSetupUtils) objNewInstance;
  }

  /**
   * Both port-manager overloads use one key. The declared types in the Class[], not the runtime
   * argument, choose (IInstallerAccess, String) or (IInstallerAccess, IInstallerPanel), so a null
   * panel or name still finds its constructor.
   */
  public static IPortManager getPortManager(IInstallerAccess objInstallerAccess, String panelClassName)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }
    m_installerAccess = objInstallerAccess;
    Object objNewInstance = getTool(PORT_MANAGER_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class, String.class },
                                    new Object[] {objInstallerAccess, panelClassName});
    return (IPortManager) objNewInstance;
  }

  public static IPortManager getPortManager(IInstallerAccess objInstallerAccess, IInstallerPanel panel)
    throws ToolException
  {
    if (objInstallerAccess == null) {
      objInstallerAccess = createInstallerAccess();
    }
    m_installerAccess = objInstallerAccess;
    Object objNewInstance = getTool(PORT_MANAGER_IMPL_CLASS_NAME,
                                    new Class[] { IInstallerAccess.class, IInstallerPanel.class },
                                    new Object[] {objInstallerAccess, panel});
    return (IPortManager) objNewInstance;
  }

  /**
   * The instance getters mirror the static ones but pass introspectionService as it is, even if
   * null, and never read or write m_installerAccess; the Unix and Windows guards are kept.
   */
  @Override
  public IRcScriptTool getRcScriptTool(String strProductAbbreviation) throws ToolException
  {
    if (DistManUtils.isAnyWindows()) throw new ToolException(USING_UNIX_TOOL_FOR_WINDOWS_IS_NOT_PERMITED);
    Object objNewInstance = getTool(RC_SCRIPT_TOOL_IMPL_CLASS_NAME, 
      new Class[]{IInstallerAccess.class, String.class},
      new Object[]{introspectionService, strProductAbbreviation}); 
    return (IRcScriptTool) objNewInstance;
  }

  @Override
  public IUnixTool getUnixTool() throws ToolException
  {
    if (DistManUtils.isAnyWindows()) throw new ToolException(USING_UNIX_TOOL_FOR_WINDOWS_IS_NOT_PERMITED);
    Object objNewInstance = getTool(UNIX_TOOL_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IUnixTool) objNewInstance;
  }

  @Override
  public IUnixRegistryTool getUnixRegistryTool() throws ToolException
  {
    if (DistManUtils.isAnyWindows()) throw new ToolException(USING_UNIX_TOOL_FOR_WINDOWS_IS_NOT_PERMITED);
    Object objNewInstance = getTool(UNIX_REGISTRY_TOOL_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IUnixRegistryTool) objNewInstance;
  }

  @Override
  public IEnvironmentHelper getEnvironmentHelper() throws ToolException
  {
    Object objNewInstance = getTool(ENVIRONMENT_HELPER_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IEnvironmentHelper) objNewInstance;
  }

  @Override
  public IEclipseHelper getEclipseHelper() throws ToolException
  {
    Object objNewInstance = getTool(ECLIPSE_HELPER_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IEclipseHelper) objNewInstance;
  }

  @Override
  public IWinTool getWinTool() throws ToolException
  {
    if (!DistManUtils.isAnyWindows()) throw new ToolException(USING_WIN_TOOL_FOR_UNIX_IS_NOT_PERMITED);
    Object objNewInstance = getTool(WIN_TOOLS_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IWinTool) objNewInstance;
  }

  @Override
  public ITools getTools() throws ToolException
  {
    Object objNewInstance = getTool(TOOLS_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (ITools) objNewInstance;
  }

  @Override
  public IEquinoxP2Wrapper getEquinoxP2Wrapper() throws ToolException
  {
    Object objNewInstance = getTool(EQUINOX_P2_WRAPPER_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IEquinoxP2Wrapper) objNewInstance;

  }

  @Override
  public IEclipseP2Helper getEclipseP2Helper() throws ToolException
  {
    Object objNewInstance = getTool(ECLIPSE_P2_HELPER_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IEclipseP2Helper) objNewInstance;

  }

  @Override
  public IVarsSubstitute getVarsSubstitute() throws ToolException
  {
    Object objNewInstance = getTool(VARS_SUBSTITUTE_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IVarsSubstitute) objNewInstance;
  }

  @Override
  public IVarsUpdater getVarsUpdater() throws ToolException
  {
    Object objNewInstance = getTool(VARS_UPDATER_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IVarsUpdater) objNewInstance;
  }

  /**
   * As with the static versions, the port-manager getters have no OS guard.
   */
  @Override
  public IPortManager getPortManager(String panelClassName) throws ToolException
  {
    Object objNewInstance = getTool(PORT_MANAGER_IMPL_CLASS_NAME,
        new Class[] { IInstallerAccess.class, String.class },
        new Object[] {introspectionService, panelClassName});
    return (IPortManager) objNewInstance;
  }

  @Override
  public IPortManager getPortManager(IInstallerPanel panel) throws ToolException
  {
    Object objNewInstance = getTool(PORT_MANAGER_IMPL_CLASS_NAME,
        new Class[] { IInstallerAccess.class, IInstallerPanel.class },
        new Object[] {introspectionService, panel});
    return (IPortManager) objNewInstance;
  }

  @Override
  public IFileCopyTool getFileCopyTool() throws ToolException
  {
    Object objNewInstance = getTool(FILE_COPY_TOOL_IMPL_CLASS_NAME, new Class[]{IInstallerAccess.class}, new Object[] {introspectionService});
    return (IFileCopyTool) objNewInstance;
  }
}

/*
 * Builds the utilities, profile, wrapper, ports-environment and install-unit tools by looking up
 * implementation class names in the OSGiProfiles.properties resource and calling their public
 * constructors through reflection. The static getters take an installer access, or fall back to a
 * lazily created shared one, and store whichever they used in a static field. The instance getters
 * instead pass the access given to the package-private constructor. getTool loads the properties
 * once into a static cache under its own lock. After disableInstallerAccess is called, the
 * fallback yields null even if a shared access was created before.
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerAccessIntrospection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Factory for obtaining OSGi installation profiles utilities and operations.
 * 
 */
public class OSGiProfilesFactory implements IOSGiProfilesFactory {

  /**
   * Shared access returned by the fallback path; every static getter overwrites it with the access
   * it used, so a later fallback returns the most recently passed instance.
   */
  private static IInstallerAccess m_installerAccess;

  /**
   * Passed to InstallerAccessIntrospection when the fallback builds an access; while installer
   * access is enabled, createInstallerAccess throws unless this is non-null.
   */
  private static File m_installDir;
  private static boolean m_isInstall = false;
  /**
   * Only disableInstallerAccess clears this, and nothing in this class sets it back to true.
   */
  private static boolean useInstallerAccess = true; // Default case
  /*
   * OSGiProfiles.properties property names
   */
  private static final String OSGI_UTILS_IMPL_CLASS_NAME =
      "OSGiUtilsImplClassName";
  /**
   * Each key names, in the properties resource, the fully qualified class to instantiate; that
   * class needs a public constructor with exactly the parameter types getTool is given.
   */
  private static final String PROFILE_IMPL_CLASS_NAME =
      "OSGiProfileImplClassName";
  private static final String TANUKI_IMPL_CLASS_NAME =
      "TanukiWrapperImplClassName";
  private static final String PORTENV_IMPL_CLASS_NAME =
      "OSGiPortsEnvImplClassName";
  private static final String IU_PROPS_IMPL_CLASS_NAME =
      "InstallUnitPropsImplClassName";
  private static final String IU_REPO_IMPL_CLASS_NAME =
      "InstallUnitRepoImplClassName";


  /**
   * Separate locks, so creating the installer access and loading the properties never wait on each
   * other.
   */
  private static Object syncInstallerAccess = new Object();
  private static Object syncProperties = new Object();

  private static Properties mProps;
  /**
   * Passed unchanged to every tool the instance getters create; the private constructor leaves it
   * null.
   */
  private IInstallerAccess introspectionService;

  private OSGiProfilesFactory() {
  }
  
  OSGiProfilesFactory(IInstallerAccess installerAccess) {
    introspectionService = installerAccess;
  }

  /**
   * Creates installer access if not already created. Ensure
   * multithread-thread-safety if tool's methods.
   * 
   * @return installer access
   */
  private static IInstallerAccess createInstallerAccess() throws ToolException {
    // The check and the creation both run under the lock, so concurrent callers build at most one
    // shared access.
    synchronized (syncInstallerAccess) {
      if (!useInstallerAccess) {
        return null; // Give a null back if Installer Access is turned off
      }
      // A new expression never yields null, so the loop body runs at most once; the 10 ms wait
      // briefly releases the lock, and an interrupt during it is rethrown as ToolException.
      while (m_installerAccess == null) {
        m_installerAccess =
            new InstallerAccessIntrospection(m_installDir, m_isInstall);
        try {
          syncInstallerAccess.wait(10);
        } catch (InterruptedException e) {
          throw new ToolException(e);
        }
      }
    }
    // Checked after the lock is released and also when an existing access is reused, so a caller
    // still gets a ToolException here if no install directory was ever set.
    if (m_installDir == null) {
      throw new ToolException("Install directory is not set.");
    }
    return m_installerAccess;
  }

  /**
   * Obtains properties object used for OSGi plugin entries ids.
   * 
   * @return properties instance
   * @throws IOException
   */
  private Properties getProperties() throws IOException {
    // Uses this class's loader, so the resource must be on the factory's class path; a missing
    // resource is reported as IOException rather than returned as empty Properties.
    ClassLoader objClassLoader = this.getClass().getClassLoader();
    InputStream objResourceAsStream =
        objClassLoader.getResourceAsStream("OSGiProfiles.properties"); //$NON-NLS-1$
    Properties props = new Properties();
    if (objResourceAsStream != null) {
      try {
        props.load(objResourceAsStream);
      } finally {
        objResourceAsStream.close();
      }
      return props;
    } else
      throw new IOException("Resource stream for OSGiProfiles.properties is not found!"); //$NON-NLS-1$
  }

  private static Object getTool(String strClassNameProp,
      Class[] paramTypes, Object[] parameters) throws ToolException {
    // Throwaway instance that only serves getProperties, which needs this.getClass().
    OSGiProfilesFactory profileFactory = new OSGiProfilesFactory();
    synchronized (syncProperties) {
      // If getProperties throws, mProps stays null and the error surfaces as ToolException, so the
      // next call tries the load again; once loaded, the cache is never refreshed.
      while (mProps == null) {
        try {
          mProps = profileFactory.getProperties();
        } catch (IOException e) {
          throw new ToolException(e);
        }
        try {
          syncProperties.wait(10);
        } catch (InterruptedException e) {
          throw new ToolException(e);
        }
      }
    }
    String strClassName = mProps.getProperty(strClassNameProp);
    // A key missing from the resource stops here, before any reflection, with the property key
    // named in the message.
    if (strClassName == null) {
      String msg =
          "Could not execute constructor for class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg);
    }
    Object objNewInstance = null;
    try {
      // Class.forName resolves with the factory's own class loader, and getConstructor finds only
      // a public constructor whose parameter types match paramTypes exactly, so one declared with
      // a subtype of IInstallerAccess is not found.
      Class<?> objClass = Class.forName(strClassName);
      Constructor<?> objConstructor = objClass.getConstructor(paramTypes);
      objNewInstance = objConstructor.newInstance(parameters);
      return objNewInstance;
    } catch (ClassNotFoundException e) {
      String msg =
          "Could not get class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg, e);
    } catch (SecurityException e) {
      String msg =
          "You don't have access to constructor for class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg, e);
    } catch (NoSuchMethodException e) {
      String msg =
          "Could not get constructor for class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg, e);
    } catch (IllegalArgumentException e) {
      String msg =
          "Illegal arguments for constructor for class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg, e);
    } catch (InstantiationException e) {
      String msg =
          "Could not instantiate constructor for class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg, e);
    } catch (IllegalAccessException e) {
      String msg =
          "Could access constructor for class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg, e);
    } catch (InvocationTargetException e) {
      String msg =
          "Could not execute constructor for class: '" + strClassName
              + "' specified in properties file as: " + strClassNameProp;
      throw new ToolException(msg, e);
    }
  }


  /**
   * Turns off installer access; the given installDir and isInstall values
   * are used instead.
   * 
   * @param installDir
   * @param isInstall
   */
  public static void disableInstallerAccess(File installDir, boolean isInstall) {
    // From now on createInstallerAccess returns null before its install-directory check, so static
    // getters called with null pass null into the implementation constructors.
    useInstallerAccess = false;
    m_isInstall = isInstall;
    m_installDir = installDir;
    // Switches InstallerToolsFactory off with the same directory and install flag, so both
    // factories agree.
    InstallerToolsFactory.disableInstallerAccess(installDir, isInstall);
  }

  /**
   * @return true if running installation
   */
  public static boolean isInstall() {
    return m_isInstall;
  }

  /**
   * Sets the install directory directly. Needed by the services without
   * installerAccess
   * 
   * @param installDir
   */
  public static void setInstallDir(File installDir) {
    // Only the static field changes; an access the fallback already built was constructed with the
    // earlier value and is not rebuilt.
    m_installDir = installDir;
  }

  /**
   * @return the install directory
   */
  public static File getInstallDir() {
    return m_installDir;
  }

  /**
   * Factory method to obtain OSGi utilities utilizing installer access.
   */
  public static IOSGiUtils getOSGiUtils(IInstallerAccess installerAccess) throws ToolException {
    // A null argument takes the shared fallback, which may itself be null once installer access is
    // disabled; the result is stored statically before reflection, so it is kept even if getTool
    // then fails.
    if (installerAccess == null)
      installerAccess = createInstallerAccess();
    m_installerAccess = installerAccess;
    // The cast throws ClassCastException if the configured class does not implement IOSGiUtils.
    Object objNewInstance =
        getTool(OSGI_UTILS_IMPL_CLASS_NAME,
            new Class[] { IInstallerAccess.class },
            new Object[] { installerAccess });
    return (IOSGiUtils) objNewInstance;
  }

  /**
   * Factory method to obtain part of profiles tools utilizing installer access.
   * 
   * @param installerAccess instance created by installer
   * @param profileName profile name
   * @return new instance of profile
   * @throws ToolException
   */
  public static IOSGiProfile newProfileInstance(IInstallerAccess installerAccess,
      String profileName) throws ToolException {
    if (installerAccess == null)
      installerAccess = createInstallerAccess();
    m_installerAccess = installerAccess;
    // Needs a public (IInstallerAccess, String) constructor; the profile name is passed on as
    // given, null included.
    Object objNewInstance =
        getTool(PROFILE_IMPL_CLASS_NAME, new Class[] { IInstallerAccess.class,
            String.class }, new Object[] { installerAccess, profileName });
    return (IOSGiProfile) objNewInstance;
  }

  public static ITanukiWrapper getTanukiWrapperTools(IInstallerAccess installerAccess)
      throws ToolException {
    if (installerAccess == null)
      installerAccess = createInstallerAccess();
    m_installerAccess = installerAccess;
    // Same fallback and static recording as getOSGiUtils, applied to the wrapper tools class.
    Object objNewInstance =
        getTool(TANUKI_IMPL_CLASS_NAME,
            new Class[] { IInstallerAccess.class },
            new Object[] { installerAccess });
    return (ITanukiWrapper) objNewInstance;
  }
  /**
   * 
   * @return ports environment typed wrapper for easier use
   * @throws ToolException
   */
  @Deprecated
  public static IOSGiPortsEnv getPortsEnv() throws ToolException {
    // Unlike the other static getters, this one uses no installer access: an empty paramTypes
    // selects the public no-argument constructor, and Constructor.newInstance accepts null
    // arguments when the constructor takes none.
    Object objNewInstance =
        getTool(PORTENV_IMPL_CLASS_NAME, new Class[] {}, null);
    return (IOSGiPortsEnv) objNewInstance;
  }

  /**
   * Factory method to obtain part of profiles tools utilizing installer access.
   * 
   * @param installerAccess instance
   * @param prodProp product properties file
   * @return instance of tools to manipulate the product properties file
   * @throws ToolException
   */
  public static IInstallUnitProperties getInstallUnitProps(IInstallerAccess installerAccess,
      String prodProp) throws ToolException {
    if (installerAccess == null)
      installerAccess = createInstallerAccess();
    m_installerAccess = installerAccess;
    // prodProp is passed as the second constructor argument, after the access.
    Object objNewInstance =
        getTool(IU_PROPS_IMPL_CLASS_NAME, new Class[] {
            IInstallerAccess.class, String.class }, new Object[] {
            installerAccess, prodProp });
    return (IInstallUnitProperties) objNewInstance;
  }

  /**
   * Factory method to obtain part of profiles tools utilizing installer access.
   * 
   * @param installerAccess instance
   * @return instance of tools to manipulate the IU Repo
   * @throws ToolException
   */
  public static IInstallUnitRepo getInstallUnitRepo(IInstallerAccess installerAccess)
      throws ToolException {
    if (installerAccess == null)
      installerAccess = createInstallerAccess();
    m_installerAccess = installerAccess;
    Object objNewInstance =
        getTool(IU_REPO_IMPL_CLASS_NAME,
            new Class[] { IInstallerAccess.class },
            new Object[] { installerAccess });
    return (IInstallUnitRepo) objNewInstance;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public IOSGiUtils getOSGiUtils() throws ToolException {
    // The instance getters skip the fallback and never touch m_installerAccess; they always pass
    // introspectionService.
    Object objNewInstance =
        getTool(OSGI_UTILS_IMPL_CLASS_NAME, new Class[] { IInstallerAccess.class },
            new Object[] { introspectionService });
    return (IOSGiUtils) objNewInstance;
  }
  
  /**
   * 
   * @see com.zallador.install.osgi.profiles.IOSGiProfilesFactory#newProfileInstance(java.lang.String)
   */
  @Override
  public IOSGiProfile newProfileInstance(String profileName) throws ToolException {
    Object objNewInstance =
        getTool(PROFILE_IMPL_CLASS_NAME, new Class[] { IInstallerAccess.class,
            String.class }, new Object[] { introspectionService, profileName });
    return (IOSGiProfile) objNewInstance;
  }
  
  @Override
  public ITanukiWrapper getTanukiWrapperTools() throws ToolException {
    Object objNewInstance =
        getTool(TANUKI_IMPL_CLASS_NAME,
            new Class[] { IInstallerAccess.class },
            new Object[] { introspectionService });
    return (ITanukiWrapper) objNewInstance;
  }
  
  /**
   * 
   * @see com.zallador.install.osgi.profiles.IOSGiProfilesFactory#getInstallUnitProps(java.lang.String)
   */
  @Override
  public IInstallUnitProperties getInstallUnitProps(
      String prodProp) throws ToolException {
    Object objNewInstance =
        getTool(IU_PROPS_IMPL_CLASS_NAME, new Class[] {
            IInstallerAccess.class, String.class }, new Object[] {
        		introspectionService, prodProp });
    return (IInstallUnitProperties) objNewInstance;
  }
  
  /**
   * 
   * @see com.zallador.install.osgi.profiles.IOSGiProfilesFactory#getInstallUnitRepo()
   */
  @Override
  public IInstallUnitRepo getInstallUnitRepo() throws ToolException {
    // Same reflection path as the static getInstallUnitRepo, but it uses this factory's access.
    Object objNewInstance =
        getTool(IU_REPO_IMPL_CLASS_NAME,
            new Class[] { IInstallerAccess.class },
            new Object[] { introspectionService });
    return (IInstallUnitRepo) objNewInstance;
  }

}

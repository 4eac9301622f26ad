/*
 * Starts the Equinox launcher by loading its Main class by name and calling its main method with
 * the arguments unchanged.
 */
package com.zallador.install;

import java.lang.reflect.Method;
import java.nio.file.FileSystems;

public class EquinoxBootstrap {

  public static final String FULLY_QUALIFIED_CLASS_NAME = "com.zallador.install.EquinoxBootstrap";
  public static final String PACKAGE_PATH = "com/zallador/install";
  public static final String CLASS_FILE_NAME = "EquinoxBootstrap.class";

  static {
    FileSystems.getDefault();
  }

  public static void main(String[] args) throws Exception {
    Class<?> mainClass = Class.forName("org.eclipse.equinox.launcher.Main");
    Object launcher = mainClass.newInstance();
    Method mainMethod = mainClass.getDeclaredMethod("main", args.getClass());
    // Wrapping args in an Object[] makes invoke pass the whole String[] as main's one parameter
    // instead of spreading its elements.
    mainMethod.invoke(launcher, new Object[] { args });
  }

}

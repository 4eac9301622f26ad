/*
 * Supplies display text for a third-party license component as a key-to-string table that
 * ListResourceBundle serves by key.
 */
package com.zallador.install.thirdparty;

import com.wm.distman.install.DistManUtils;

import java.util.ListResourceBundle;

public class TPLicenseMessages extends ListResourceBundle {
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Passes this class's own class loader to DistManUtils along with the resource name.
   */
  public static Object loadResource(String aResource) {
    return DistManUtils.loadResource(com.zallador.install.thirdparty.TPLicenseMessages.class.getClassLoader(), aResource);
  }
  /**
   * Each row pairs a lookup key with its text.
   */
  public static final Object[][] contents = { { "TPL_951.displayName", "Agreement" },
      { "TPL.displayDescript", "All product installation directories must always include both the Java Package and Agreement." },
      { "TPL_951.displayGroup", "Infrastructure/License" },
      { "TPL.requiresUninstallErrorMessage", "All product installation directories must always include both the Java Package and Agreement." },
      { "TPL.displayName", "License Agreement" }
    };
}

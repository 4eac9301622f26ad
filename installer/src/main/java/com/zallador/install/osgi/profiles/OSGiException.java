/*
 * Reports a failed profile operation, optionally tagged with the profile base directory, and puts
 * that directory in front of the message when it is set.
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

/**
 * Exception for OSGi profiles operations errors.
 * 
 */
public class OSGiException extends ToolException {

  private static final long serialVersionUID = 1L;

  /**
   * Stays null unless a constructor or the setter fills it; getMessage reads it on every call, so
   * setting it after construction still changes the reported text.
   */
  protected String profileBaseDir;

  public OSGiException(String msg) {
    super(msg);
  }

  public OSGiException(Throwable cause) {
    super(cause);
  }

  public OSGiException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public OSGiException(String msg, String profileBaseDir) {
    this(msg);
    this.profileBaseDir = profileBaseDir;
  }

  public OSGiException(String msg, String profileBaseDir, Throwable cause) {
    this(msg, cause);
    this.profileBaseDir = profileBaseDir;
  }

  public String getProfileBaseDir() {
    return profileBaseDir;
  }

  public void setProfileBaseDir(String profileBaseDir) {
    this.profileBaseDir = profileBaseDir;
  }

  @Override
  public String getMessage() {
    // Example: base dir "/opt/p1" with message "copy failed" gives "Profile: /opt/p1> copy
    // failed".
    if (this.profileBaseDir != null) {
      return "Profile: " + this.profileBaseDir + "> " + super.getMessage();
    } else {
      return super.getMessage();
    }
  }

}

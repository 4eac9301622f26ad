/*
 * Version value that can be compared with another IVersion and exposes a product ID and short and
 * full version strings.
 */
package com.zallador.install.tools;

public interface IVersion  {
    public boolean isGreaterOrEqualTo(IVersion anotherVersion);
    
    public boolean isGreaterThan(IVersion anotherVersion);
    
    public boolean isEqualsTo(IVersion anotherVersion);
    
    public String getProductID();
    
    public String getShortVersion();
    
    public String getFullVersion();
}

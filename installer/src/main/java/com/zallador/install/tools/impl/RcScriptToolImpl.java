/*
 * Declares a public class with no fields or methods, only the default constructor.
 */
package com.zallador.install.tools.impl;

public class RcScriptToolImpl {
    
}

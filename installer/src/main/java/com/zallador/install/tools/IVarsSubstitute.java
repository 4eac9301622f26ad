package com.zallador.install.tools;

import java.io.File;
import java.util.Vector;

/**
 * Adds custom start and end markers. substitute returns a Vector, while replace returns a List.
 */
public interface IVarsSubstitute extends IVarsReplace {
 
   
    /**
     * Sets start and end marker for the variables
     * 
     * @param startMarker
     * @param endMarker
     */
	void setMarkers(String startMarker, String endMarker);
	/**
     * Substitutes variables in specified files
     * 
     * @return list of modified files
     * @throws ToolException
     */
	Vector<File> substitute() throws ToolException; 
}

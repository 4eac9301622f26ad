/*
 * Defines an exception for installer tools that can wrap another exception and report that
 * exception's message, localized message and stack trace in place of its own. The message-only
 * constructor records a short trail of calling frames, which getMessage uses to build a fallback
 * text when no message is available. When there is still no message and a wrapped exception
 * exists, that fallback also names the wrapped exception's class and lists frames of its cause
 * and, for InvocationTargetException, its own frames. Each print method prints the wrapped trace
 * first, then this exception's own.
 */
package com.zallador.install.tools;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

public class ToolException extends Exception {
    
    private static final long serialVersionUID = 3920395843572903015L;
    
    // The wrapped exception; when set, its message and stack trace are reported instead of this one's.
    private Exception mobjException; 
    /**
     * Set only by the String constructor, and so also by the two-argument Exception constructor;
     * otherwise it stays null and the fallback message shows "null".
     */
    private String strGeneratedMessage;
    
    public ToolException(Exception objException) {
    	super(objException);
    	this.setException(objException);
    }
    
    public ToolException(String strMessage) {
    	super(strMessage);
    	// Record the calling frames so getMessage can report where this happened when no message is available.
	    StackTraceElement[] arrStackTrace = Thread.currentThread().getStackTrace();
	    String strStackTraceLine = "";
	    StringBuilder objSB = new StringBuilder();
	    // Frames 4 up to 8 are joined: with 20 frames intPieces is 8, giving five entries; with 6
	    // frames it is 5, giving frames 4 and 5.
	    int intPieces = Math.min(8,arrStackTrace.length - 1 );
	    for (int intI=4; intI<=intPieces; intI++) {
	    	strStackTraceLine = getStackTraceLine(arrStackTrace, intI);
			objSB.append(strStackTraceLine).append(" ; ");	    	
	    }
	    strStackTraceLine = objSB.toString();
	        
	    this.strGeneratedMessage = "Exception in " + strStackTraceLine;	    
    }

    /**
     * Runs the String constructor so the frame trail is recorded, then stores the wrapped
     * exception without making it the cause.
     */
    public ToolException(Exception objException, Object objPartialResult) {
    	this(objException.getMessage());
    	this.mobjException = objException;
    }
   	
    private String getStackTraceLine(StackTraceElement[] arrStackTrace, int intLine) {
    	// An index past the end gives an empty piece rather than throwing.
    	if (intLine > arrStackTrace.length - 1) return "";
    	String strClassName = arrStackTrace[intLine].getClassName();
	    String strMethodName = arrStackTrace[intLine].getMethodName();
	    int intLineNumber = arrStackTrace[intLine].getLineNumber();
	    return strClassName + "." + strMethodName + " line:" + intLineNumber;	    
    }
    
    public ToolException(Throwable objCause) {
    	super(objCause);
    }

    public ToolException(String strMessage, Throwable objCause) {
    	super(strMessage, objCause);    	
    }
    

    public Exception getException() {
    	return mobjException;
    }
    
    public final void setException(Exception objException) {
    	this.mobjException = objException;
    }
    
    @Override
    public String getMessage() {
    	
    	String strMessage = super.getMessage();
    	// The wrapped message wins even when it is null, which then leads to the fallback below.
    	if (this.mobjException != null) {
    		strMessage = this.mobjException.getMessage();
    	}
    	if (strMessage == null) {
    		strMessage = "Missing message information for this exception." +
    				"It happend in: " + strGeneratedMessage;
        		if (this.mobjException != null) {
        			strMessage = new StringBuilder(strMessage).append(" Exception class name is: ").append(mobjException.getClass().getName()).toString();
        			Throwable objCause = this.mobjException.getCause();
        			if (objCause != null) {
	        			StackTraceElement[] arrStackTrace = objCause.getStackTrace();
	        			StringBuilder objSB = new StringBuilder(strMessage).append(" and the cause is: message=\"")
	        						.append(objCause.getMessage()).append("\" stack is: ");
	        			// At most ten frames, indexes 0 to 9; an empty stack makes intPieces -1 so
	        			// nothing is appended.
	        			int intPieces =Math.min(9,arrStackTrace.length - 1); 
	        			for (int intI=0; intI<=intPieces; intI++) {
	        				objSB.append(getStackTraceLine(arrStackTrace, intI)).append(" ; ");
	        			}
	        			strMessage = objSB.toString();
        			}
        			
        			// capture message for InvocationTargetException
        			if (this.mobjException instanceof InvocationTargetException) {
        				InvocationTargetException objException = (InvocationTargetException) this.mobjException;
        				StackTraceElement[] arrStackTrace = objException.getStackTrace();
        				StringBuilder objSB = new StringBuilder(strMessage);
        				// When a cause exists its message is added a second time here, after the
        				// block above.
        				if (objCause != null) {
        					objSB = objSB.append(" and the cause is: message=\"")
	        						.append(objCause.getMessage());
        				}
        				objSB = objSB.append("\" stack is: ");
	        			int intPieces =Math.min(9,arrStackTrace.length - 1); 
	        			for (int intI=0; intI<=intPieces; intI++) {
	        				objSB.append(getStackTraceLine(arrStackTrace, intI)).append(" ; ");
	        			}
	        			strMessage = objSB.toString();
        			}
        		}
    	}
    	return strMessage;
    }

    @Override
    public String getLocalizedMessage() {
    	// Delegates entirely to the wrapped exception when present; otherwise uses this
    	// exception's own localized message.
    	if (this.mobjException != null) { return this.mobjException.getLocalizedMessage();}
    	return super.getLocalizedMessage();
    }

    @Override
    public StackTraceElement[] getStackTrace() {
    	// Callers then see the wrapped exception's frames, not where this one was created.
    	if (this.mobjException != null) { return this.mobjException.getStackTrace();}
    	return super.getStackTrace();
    }
    
    @Override
    public void printStackTrace() {
    	// Both traces are printed when wrapping, the wrapped one first.
    	if (this.mobjException != null) { this.mobjException.printStackTrace();}
    	super.printStackTrace();
    }
    
    @Override
    public void printStackTrace(PrintStream s) {
    	if (this.mobjException != null) { this.mobjException.printStackTrace(s);}
    	super.printStackTrace(s);
    }
    
    @Override
    public void printStackTrace(PrintWriter s) {
    	if (this.mobjException != null) { this.mobjException.printStackTrace(s);}
    	super.printStackTrace(s);
    }
    
}

/*
 * Wraps a finished process: its exit code plus its raw output and error streams. The message
 * getters drain each stream once into a string and cache it behind a read flag.
 */
package com.zallador.install.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * The ProcessStatus holds the exit code and the output and error streams of an executed process.
 */
public class ProcessStatus
{
	private int exitCode =0;
	/**
	 * Set once a stream has been drained or found null, so repeated calls return the cached string
	 * instead of reading an exhausted stream.
	 */
	private boolean outStreamRead;
	private boolean errorStreamRead;
	
	private InputStream out;
	private String outStreamMsg;
	
	private InputStream err;
	private String errorStreamMsg;

  public ProcessStatus (int exitCode, InputStream out, InputStream err)
  {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }
  
  /**
   * Returns the exit code as a result of the process execution.
   * @return the exit code as a result of the process execution.
   */
	public int getExitCode()
	{
		return exitCode;
	}
	
	public InputStream getErrorStream() {
	  return this.err;
	}
	
	public InputStream getOutputStream() {
	  return this.out;
	}
	
	/**
	 * Reads to end of stream in the platform charset and closes it, so getOutputStream afterwards
	 * returns a closed stream. The text starts with a line separator and ends each line with one:
	 * lines "a" and "b" give sep+"a"+sep+"b"+sep, and an empty stream gives just sep. Null comes
	 * only from a null stream or an IOException on the first readLine.
	 */
	public String getOutputStreamMsg() {
	  if (this.outStreamRead) return this.outStreamMsg;
	  
	  if (this.out == null) {
	    this.outStreamRead = true;
	    return outStreamMsg;
	  }
	  StringBuilder result = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(this.out, Charset.defaultCharset()))){
      String line = br.readLine();
      
      String lineSep = System.getProperty("line.separator");
      
      result.append(lineSep);
      
      while( line != null ){
         result.append(line);
         result.append(lineSep);
         line = br.readLine();
      }
   }
   catch (IOException e)
   {
     this.outStreamMsg = (result.length() > 0) ? result.toString() : null;
     this.outStreamRead = true;
     return this.outStreamMsg;
   }
    this.outStreamMsg = (result.length() > 0) ? result.toString() : null;
    this.outStreamRead = true;
    return this.outStreamMsg;
	}

  /**
   * Same draining and caching as getOutputStreamMsg, applied to the error stream.
   */
  public String getErrorStreamMsg() {
    if (this.errorStreamRead) return this.errorStreamMsg;
    if (this.err == null) {
      this.errorStreamRead = true;
      return this.errorStreamMsg;
    }
      
    StringBuilder result = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(this.err, Charset.defaultCharset()))){
      String line = br.readLine();
      
      String lineSep = System.getProperty("line.separator");
      
      result.append(lineSep);
      
      while( line != null ){
         result.append(line);
         result.append(lineSep);
         line = br.readLine();
      }
   }
   catch (IOException e)
   {
     this.errorStreamRead = true;
     this.errorStreamMsg = (result.length() > 0) ? result.toString() : null;
     return this.errorStreamMsg;
   }
    this.errorStreamRead = true;
    this.errorStreamMsg = (result.length() > 0) ? result.toString() : null;
    return this.errorStreamMsg;
  }
}

/*
 * Swaps System.err for a stream that captures the owner thread's error output in a buffer and
 * passes other threads' output to the original stream. Calls must be paired: restore takes the
 * object that install returned and puts the original stream back.
 */
package com.melvatro.css.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class StderrRedirect extends OutputStream 
{
  private static final StringBuilder emptyBuffer = new StringBuilder();
  private StringBuilder buffer;
  private Thread owner;
  private PrintStream original;
  private final static String ENABLE_PROPERTY = "melvatro.enable.stderr.redirects";
  private static boolean disabled;

  static
  {
    try
    {
      // Enabled by default
      disabled = !"true".equalsIgnoreCase(System.getProperty(ENABLE_PROPERTY, 
                                                             "true"));                                        
    }
    catch(Throwable ignored)
    {
    }
  }
  
  public StderrRedirect(Thread owner, PrintStream original, 
                        StringBuilder buffer)
  {
    this.buffer = buffer;
    this.owner = owner;
    this.original = original;
  }

  public void write(int ch) throws IOException 
  {
    Thread current = Thread.currentThread();
    // Threads whose name contains "mage" after its first character are buffered too; each byte is
    // appended as one char.
    if (current == owner ||
        (current.getName() != null && current.getName().indexOf("mage") > 0))
      buffer.append((char) ch);
    else
      original.write(ch);
  }

  static public StderrRedirect install(Thread owner) 
  {
    // Returns null when disabled or when System.err is already a GuardPrintStream; restore accepts
    // that null.
    if (disabled || (System.err instanceof GuardPrintStream))
    {
      return null;
    }
    StringBuilder buffer = new StringBuilder();
    PrintStream original = System.err;
    StderrRedirect result = new StderrRedirect(owner, original, buffer);
    System.setErr(new PrintStream(result));
    return result;
  }

  static public StringBuilder restore(StderrRedirect redir) 
  {
    // For null, System.err is left as it is and the shared empty buffer is returned.
    if (redir == null) return emptyBuffer;
    System.setErr(redir.original);
    return redir.buffer;
  }
  
  static public class GuardPrintStream extends PrintStream
  {
    public GuardPrintStream(OutputStream out)
    {
      super(out);
    }
  }
}

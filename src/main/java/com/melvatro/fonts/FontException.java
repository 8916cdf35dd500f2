/*
 * Unchecked exception for font errors, thrown with or without a message.
 */
package com.melvatro.fonts;

  public class FontException extends RuntimeException
  {
    public FontException()
    {
    }

    public FontException(String message)
    {
      super(message);
    }
  }

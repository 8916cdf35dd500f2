/*
 * Signals that image data could not be loaded; carries only a message.
 */
package com.melvatro.cache.img;

import java.io.IOException;

public class ImageLoadException extends IOException
{
    public ImageLoadException(String message)
    {
        super(message);
    }
}

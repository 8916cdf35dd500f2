/*
 * Draws a QR code for the text between an element's opening and closing tags, using ZXing to
 * encode it and Graphics2D rectangles to draw it. getWidth and getHeight fix the box from the
 * element's width and height, falling back to DEFAULT_SIZE. paint encodes the text at that size,
 * estimates how many matrix cells make up one QR module, and draws one square per dark module.
 */
package com.melvatro.plugins;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.melvatro.CustomTag;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.Length;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * Used internally to embed a QR code as a light weight image.
 */
public class QRCodeCustomTag extends CustomTag
{
    /**
     * Side in pixels used when a dimension is unset or relative.
     */
    public static final int DEFAULT_SIZE = 64;

    /**
     * When true, the no-argument constructor throws, so no prototype can be made.
     */
    public static boolean disable = false;


    public CustomTag getInstance(String src, FontCache cache) throws java.lang.UnsatisfiedLinkError
    {
        return new QRCodeCustomTag(src, cache, this);
    }

    public QRCodeCustomTag() throws UnsatisfiedLinkError
    {
        if (disable)
        {
            throw new UnsatisfiedLinkError("QRGen integration disabled by API");
        }
        init();
        // -32768 marks a dimension not yet resolved.
        cachedWidth = -32768;
        cachedHeight = -32768;
    }

    public QRCodeCustomTag(String src, FontCache cache, CustomTag custom) throws UnsatisfiedLinkError
    {
        super(src, cache, custom);
        init();
        cachedWidth = -32768;
        cachedHeight = -32768;
        logLevel = cache.settings.getLogLevel();
    }

    private void init() throws UnsatisfiedLinkError
    {
        int minHeight = 8;
    }

    public boolean isEmptyTag()
    {
        return false;
    }

    /**
     * Resolves the width once: unset or relative lengths give DEFAULT_SIZE, and absolute ones are
     * resolved against maxWidth. Later calls return the cached value.
     */
    public int getWidth(int maxWidth)
    {
        if (cachedWidth == -32768)
        {
            Length len = element.getWidthLength();
            if (len == null || len.isUnset())
            {
                cachedWidth = DEFAULT_SIZE;
            }
            else
            {
                if (len.isRelative())
                {
                    cachedWidth = DEFAULT_SIZE;
                }
                else
                {
                    cachedWidth = len.resolve(maxWidth, element);
                }
            }
        }
        return cachedWidth;
    }


    public int getHeight(int maxHeight)
    {
        if (cachedHeight == -32768)
        {
            // Height comes from the height attribute, while width uses getWidthLength; otherwise
            // the rules match getWidth.
            Length len = element.getAttributes().getLength("height");
            if (len == null || len.isUnset())
            {
                cachedHeight = DEFAULT_SIZE;
            }
            else
            {
                if (len.isRelative())
                {
                    cachedHeight = DEFAULT_SIZE;
                }
                else
                {
                    cachedHeight = len.resolve(maxHeight, element);
                }
            }
        }
        return cachedHeight;
    }

    public void paint(float x, float y, Graphics2D g2)
    {
        int isotropic = 1;
        // Passing 0 only matters on a first call; once cached, the sizes computed earlier are
        // returned.
        int w = getWidth(0);
        int h = getHeight(0);
        g2.setFont(new Font("Courier New", Font.BOLD, 14));

        String code = getInnerCode();

        // <qr ..> C O N T E N T <qr>
        code = code.substring(code.indexOf('>') + 1);
        code = code.substring(0, code.lastIndexOf('<'));


        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // Sets low error correction, UTF-8 text and a one-module quiet zone; ZXing scales the
        // matrix to fill w by h.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, new Integer(1));
        QRCodeWriter qwriter = new QRCodeWriter();
        try
        {
            BitMatrix matrix = qwriter.encode(code, BarcodeFormat.QR_CODE, w, h, hints);
            g2.setColor(Color.BLACK);
            // calculating the size of module.
            int lineWidth = 0;
            int mw = matrix.getWidth();
            int mh = matrix.getHeight();
            for (int i = 0; i < mw; i++)
            {
                for (int j = 0; j < mh; j++)
                {
                    if (matrix.get(i, j))
                    {
                        lineWidth++;
                    }
                    else
                    {
                        if (lineWidth > 0)
                        {
                            break;
                        }
                    }
                }
            }

            int module;
            // A run through a 7-module finder pattern drawn 2 pixels per module gives lineWidth 14
            // and module 2; a blank matrix keeps module 1.
            if (lineWidth == 0)
            {
                module = 1;
            }
            else
            {
                module = lineWidth / 7;
            }

            int mws = matrix.getWidth() / module;
            int mhs = matrix.getHeight() / module;
            // The square side rounds w divided by the module count: w = 64 and 32 modules give 2.
            int moduleWidth = (int) (1f * w / mws + 0.5);

            for (int i = 0; i < mws; i++)
            {
                for (int j = 0; j < mhs; j++)
                {
                    // Samples the top-left cell of each module and draws one filled, outlined
                    // square for each dark one.
                    if (matrix.get(i * module, j * module))
                    {
                        g2.fillRect((int) (x + i * moduleWidth * isotropic), (int) (y + j * moduleWidth * isotropic), moduleWidth, moduleWidth);
                        g2.drawRect((int) (x + i * moduleWidth * isotropic), (int) (y + j * moduleWidth * isotropic), moduleWidth, moduleWidth);
                    }
                }
            }
        }
        catch (WriterException e)
        {
            // An encoding failure only prints the stack trace, leaving the area blank.
            e.printStackTrace();
        }
    }
}

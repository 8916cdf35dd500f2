/*
 * Draws a QR code for the text inside a custom tag, encoded with ZXing. getWidth and getHeight
 * each compute their size once and cache it over the Short.MIN_VALUE sentinel, using 64 when the
 * length is missing, auto or undefined. paint asks for a bit matrix of that size, estimates how
 * many pixels make one module, then samples one pixel per module and fills a black square for each
 * dark one.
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
import java.io.IOException;
import java.util.Hashtable;

public class QrCodeCustomTag extends CustomTag {

    @Override
    public CustomTag getInstance(String innerCode, FontCache fontCache) throws UnsatisfiedLinkError {
        return new QrCodeCustomTag(innerCode, fontCache, this);
    }

    public QrCodeCustomTag() throws UnsatisfiedLinkError {
        if (disable) {
            throw new UnsatisfiedLinkError("QRGen integration disabled by API");
        }
        init();
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    public QrCodeCustomTag(String innerCode, FontCache fontCache, CustomTag parentTag) throws UnsatisfiedLinkError {
        super(innerCode, fontCache, parentTag);
        init();
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
        logLevel = fontCache.fileCache.getLogLevel();
    }

    private void init() throws UnsatisfiedLinkError {
    }

    @Override
    public boolean isEmptyTag() {

        return false;
    }

    @Override
    public int getWidth(int outOfWidth) {
        // An IOException leaves wval null, which falls through to defaultSize; only a defined,
        // non-auto length is resolved against outOfWidth.
        if (width == Short.MIN_VALUE) {
            Length wval = null;
            try {
                wval = element.getWidth();
            } catch (IOException e) {
            }
            if (wval != null) {
                if (!wval.isUndefined()) {
                    if (wval.isAuto()) {
                        width = defaultSize;
                    } else {
                        width = wval.resolveInt(outOfWidth, element);
                    }
                } else {
                    width = defaultSize;
                }
            } else {
                width = defaultSize;
            }
        }

        return width;
    }

    @Override
    public int getHeight(int outOfHeight) {
        if (height == Short.MIN_VALUE) {
            Length hval = null;
            try {
                // Height is read from the style rather than the element, and any exception counts
                // as a missing value.
                hval = element.getStyle().getHeight();
            } catch (Exception e) {
            }
            if (hval != null) {
                if (!hval.isUndefined()) {
                    if (hval.isAuto()) {
                        height = defaultSize;
                    } else {
                        height = hval.resolveInt(outOfHeight, element);
                    }
                } else {
                    height = defaultSize;
                }
            } else {
                height = defaultSize;
            }
        }

        return height;
    }

    @Override
    public void paint(float pX, float pY, Graphics2D g2d) {
        int zoom = 1;

        // With 0 passed, a percentage size resolves against 0 unless an earlier call already
        // cached the size.
        int codeWidth = getWidth(0);
        int codeHeight = getHeight(0);

        g2d.setFont(new Font("Courier New", Font.BOLD, 14));

        String innerCode = getInnerCode();

        // Keeps the text between the first > and the last <, so <qr>hello</qr> encodes hello.
        innerCode = innerCode.substring(innerCode.indexOf('>') + 1);
        innerCode = innerCode.substring(0, innerCode.lastIndexOf('<'));

        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, new Integer(1));

        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(innerCode, BarcodeFormat.QR_CODE, codeWidth, codeHeight, hints);

            //AND let's paint here the code:
            //for simplicity let's assume that the code is always black here:
            g2d.setColor(Color.BLACK);

            int  moduleSize = 0;


            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();

            // estimate the module size in pixels from the dark runs of the matrix
            for (int col = 0; col < width; col++) {
                for (int row = 0; row < height; row++) {
                    if (bitMatrix.get(col,row)) {
                        moduleSize++;
                    } else if (moduleSize > 0) {
                        break;
                    }
                }
            }

            // An all-light matrix gives 0, which becomes 1 so the divisions below stay defined.
            if (moduleSize == 0) {
                moduleSize = 1;  //avoid division by 0
            } else {
                moduleSize = moduleSize/7;
            }

            // From here on, width and height count modules; a 100-pixel matrix with 4-pixel
            // modules gives 25.
            width= bitMatrix.getWidth()/moduleSize;
            height= bitMatrix.getHeight()/moduleSize;


            // The tile is rounded to whole pixels, so codeWidth 64 over 25 modules gives 3-pixel
            // tiles and a drawn span of 75.
            float tileSize = (float)codeWidth/width;
            int tilePixels = (int)(tileSize+.5);

            for (int col = 0; col < width; col++) {
                for (int row = 0; row < height; row++) {
                    // Each module is sampled at its top-left pixel and drawn as a filled and
                    // outlined square offset from pX and pY.
                    if (bitMatrix.get(col*moduleSize,row*moduleSize)) {
                        g2d.fillRect((int)(pX + (col*tilePixels*zoom)), (int)(pY + (row*tilePixels*zoom)), tilePixels, tilePixels);
                        g2d.drawRect((int)(pX + (col*tilePixels*zoom)), (int)(pY + (row*tilePixels*zoom)), tilePixels, tilePixels);
                    }
                }
            }

        } catch (WriterException | IllegalArgumentException wx) {
            wx.printStackTrace();

        }

    }

    /**
     * Size in pixels for a missing, auto or undefined width or height.
     */
    public static final int defaultSize = 64;

    public static boolean disable;

}

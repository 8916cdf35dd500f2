/*
 * Turns a Java ICC_Profile into a PDF stream whose body is the profile's raw bytes. N is set to
 * the profile's component count. For 1, 3 or 4 components, an Alternate entry names a device gray,
 * RGB or CMYK color space.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;

import java.awt.color.ICC_Profile;

public class IccProfileStream extends ContentStream {

    public IccProfileStream(CrossRefTable xref, ICC_Profile profile) {
        super(xref);
        int n = profile.getNumComponents();
        switch (n) {
            case 1: {
                put("Alternate", new PdfName("DeviceGray"));
                break;
            }
            case 3: {
                put("Alternate", new PdfName("DeviceRGB"));
                break;
            }
            case 4: {
                put("Alternate", new PdfName("DeviceCMYK"));
                break;
            }
            // Any other component count gets no Alternate entry, but N is still written.
            default: {
                break;
            }
        }
        put("N", new PdfNumber(n));

        rawBytes = profile.getData();
    }

}

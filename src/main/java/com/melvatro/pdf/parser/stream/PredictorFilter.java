/*
 * Reverses PNG-style row prediction on a parent stream's bytes. The constructor reads Predictor,
 * Colors, BitsPerComponent and Columns from the parameter dictionary, falling back to defaults
 * when they are missing. It rejects predictors other than 2 and 10 to 15. decode decodes the
 * parent once, then undoPredictor reads tagged rows from the parent, reverses each row's filter
 * against the previously reconstructed row, and joins the results. The unfilter methods change the
 * row in place, so each finished row serves as the prior row for the next one.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfNumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * a filter to undo a predictor function applied to stream data
 * used for Flate streams in PDF (stream predictors)
 */
public class PredictorFilter extends PdfInputStream {
    private int predictor;
    private int colors;
    private int bitsPerComponent;
    private int columns;
    protected int bytesPerPixel;
    protected int bytesPerRow;


    /**
     * creates a new filter with the given parent stream and parameters
     */
    public PredictorFilter(PdfInputStream parentStream, PdfDictionary dictParams) throws Exception {
        PdfNumber predictorNum = (PdfNumber) dictParams.get("Predictor");
        if (predictorNum == null) predictor = 1; else predictor = predictorNum.value;
        // A missing predictor, or one of 1 or less, is treated as 15 and so takes the tagged-row
        // path below.
        if (predictor <= 1) predictor = 15;
        if (predictor != 2 && (predictor < 10 || predictor > 15)) {
            throw new PdfParseException("unsupported predictor: " + predictor);
        }

        parent             = parentStream;
        params             = dictParams;

        PdfNumber colorsNum = (PdfNumber) dictParams.get("Colors");
        if (colorsNum == null) colors = 1; else colors = colorsNum.value;

        PdfNumber bitsNum = (PdfNumber) dictParams.get("BitsPerComponent");
        if (bitsNum == null) bitsPerComponent = 8; else bitsPerComponent = bitsNum.value;

        PdfNumber columnsNum = (PdfNumber) dictParams.get("Columns");
        if (columnsNum == null) columns = 1; else columns = columnsNum.value;

        // Adding 7 before the shift rounds partial bytes up. For example, 3 colors at 8 bits give
        // 3 bytes per pixel, and 100 such columns give 300 bytes per row.
        bytesPerPixel = ((colors * bitsPerComponent + 7) >> 3);
        bytesPerRow = ((columns * colors * bitsPerComponent + 7)) >> 3;

        // data is whatever the parent holds now; decode later replaces it with the result of
        // undoPredictor.
        data               = parentStream.data;
        start              = 0;
        length             = parentStream.length;
        end                = parentStream.length;
    } // PredictorFilter ()



    @Override
    public byte[] decode() {
        if (!decoded) {
            if (parent != null) data = parent.decode();
            try {
                data = undoPredictor();
                length = data.length;
                end = start + length;
            } catch (Exception ex) {
                // When undoing fails, data keeps the parent's decoded output and the bounds are
                // taken from it.
                length = data.length;
                end = start + length;
                ex.printStackTrace();
            }
            decoded = true;
        }
        return data;
    }




    public byte[] undoPredictor() throws IOException, DataFormatException {
        // the TIFF predictor is not undone
        if (predictor == 2) return parent.data;

        List rows = new ArrayList();
        byte[] currentRow = null;
        byte[] lastRow = null;

        // This equals bytesPerRow. For example, 5 columns of 1 color at 8 bits give 5, so each row
        // takes 6 bytes including its tag.
        int blocksize = (int) Math.ceil(columns * colors * bitsPerComponent / 8.0);

        // A trailing fragment shorter than one full tagged row is left unread and is not part of
        // the output.
        while (parent.available() >= blocksize + 1) {
            int filterType = parent.read() & 0xff;
            currentRow = parent.readBytes(blocksize);

            switch (filterType) {
                case 1 :
                    // Sub: Raw(x) + Xa
                    unfilterSub(currentRow);
                    break;
                case 2 :
                    // Up: Prior(x)
                    unfilterUp(currentRow, lastRow);
                    break;
                case 3 :
                    // Average (Xa+Xb)/2
                    unfilterAverage(currentRow, lastRow);
                    break;
                case 4 :
                    // Paeth
                    unfilterPaeth(currentRow, lastRow);
                    break;
                // Tag 0 and any unknown tag leave the row's bytes as read.
                default :
                    // no predictor
                    break;

            }
            // The stored row is already reconstructed, which is what the Up, Average and Paeth
            // steps need as the row above.
            rows.add(currentRow);
            lastRow = currentRow;
        }
        ByteArrayOutputStream collect = new ByteArrayOutputStream();
        for (Object row : rows) {
            collect.write((byte[]) row);
        }
        return collect.toByteArray();
    } // undoPredictor

    /**
     * modifies the given array. Xa is the corresponding byte from the left of the current one
     * <pre>
     * filterType = 1
     * Recon(x) = Raw(x) + Xa
     * </pre>
     */
    protected void unfilterSub(byte[] currentRow) {
        // bp is the byte distance to the matching byte of the pixel to the left, and is at least
        // 1. Bytes of the first pixel have no left neighbour and stay unchanged. Since i rises,
        // currentRow[Xai] is already reconstructed when added, and byte addition wraps modulo 256.
        int bp = (int) Math.ceil(1.0 * bitsPerComponent * colors / 8);
        for (int i = 0; i < currentRow.length; i ++) {
            int Xai = i - bp;
            if (Xai >= 0) {
                currentRow[i] += currentRow[Xai];
            }
        }
    } // unfilterSub ()

    /**
     * modifies the given array.
     * <pre>
     * filterType = 2
     * Recon(x) = Raw(x) + Xb
     * </pre>
     */
    protected void unfilterUp(byte[] currentRow, byte[] previousRow) {
        // For the first row there is nothing above, so Up leaves the bytes as they are, the same
        // as adding zero.
        if (previousRow == null) return; // no row above, nothing to do
        for (int i = 0; i < currentRow.length; i ++) {
            int Xbi = i;
            currentRow[i] += previousRow[Xbi];
        }
    } // unfilterUp ()

    /**
     * modifies the given array.
     * <pre>
     * filterType = 3
     * Recon(x) = Raw(x) + floor((Xa + Xb) / 2)
     * </pre>
     */
    protected void unfilterAverage(byte[] currentRow, byte[] previousRow) {
        int bp = (int) Math.ceil(1.0 * bitsPerComponent * colors / 8);
        for (int i = 0; i < currentRow.length; i ++) {
            int Xa = 0;
            int Xb = 0;
            int Xai = i - bp;
            int Xbi = i;
            if (Xai >= 0) Xa = currentRow[Xai] & 0xff;
            // Neighbours are masked to 0..255 so the average uses unsigned values. With Xa 200 and
            // Xb 101, integer division gives 150, which is added to the raw byte.
            if (previousRow != null) Xb = previousRow[Xbi] & 0xff;

            currentRow[i] += (byte) Math.floor((Xa + Xb) / 2);
        }
    } // unfilterAverage ()

    /**
     * modifies the given array.
     * <pre>
     * filterType = 4
     * Recon(x) = Raw(x) + PaethPredictor(Xa, Xb, Xc)
     * function PaethPredictor (a, b, c)
     *  begin
     *      p := a + b - c          ; initial estimate
     *      pa := abs(p - a)        ; distances to a, b, c
     *      pb := abs(p - b)
     *      pc := abs(p - c)
     *        ; return nearest of a, b, c,
     *        ; breaking ties in order a, b, c
     *      if pa <= pb AND pa <= pc then return a
     *      else if pb <= pc then return b
     *           else return c
     * end
     * </pre>
     */
    protected void unfilterPaeth(byte[] currentRow, byte[] previousRow) {
        int bp = (int) Math.ceil(1.0 * bitsPerComponent * colors / 8);
        for (int i = 0; i < currentRow.length; i ++) {
            int Xa = 0;
            int Xb = 0;
            int Xc = 0;
            int Xai = i - bp;
            int Xbi = i;
            if (Xai >= 0) Xa = currentRow[Xai] & 0xff;
            if (previousRow != null) Xb = previousRow[Xbi] & 0xff;
            // Xc, the byte above and to the left, stays zero unless both the left and upper
            // neighbours exist.
            if (Xai >= 0 && previousRow != null) Xc = previousRow[Xai] & 0xff;

            currentRow[i] += (byte) paethPredictor(Xa, Xb, Xc);
        }
    } // unfilterPaeth ()

    /**
     * returns the nearest of a, b, c.
     * <pre>
     * function PaethPredictor (a, b, c)
     *  begin
     *      p := a + b - c          ; initial estimate
     *      pa := abs(p - a)        ; distances to a, b, c
     *      pb := abs(p - b)
     *      pc := abs(p - c)
     *        ; return nearest of a, b, c,
     *        ; breaking ties in order a, b, c
     *      if pa <= pb AND pa <= pc then return a
     *      else if pb <= pc then return b
     *           else return c
     * end
     * </pre>
     */
    protected int paethPredictor(int a, int b, int c) {
        // With a 10, b 20 and c 15: p is 15, pa 5, pb 5 and pc 0, so c is returned. Ties favour a,
        // then b.
        int p = (a + b - c);
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) return a;
        if (pb <= pc) return b;
        return c;
    } // paethPredictor ()
}

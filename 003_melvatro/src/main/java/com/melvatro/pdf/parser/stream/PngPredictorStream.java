/*
 * Reverses PNG row predictors on a parent stream's data, following the Predictor, Colors,
 * BitsPerComponent and Columns entries of the decode parameters. The constructor reads and checks
 * those entries and works out pixel and row sizes. decode() has the parent decode, then reads each
 * row as a filter-type byte plus the row bytes from the parent's cursor. Each row is unfiltered
 * against the previous decoded row. If unfiltering fails, the parent's decoded bytes are kept.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfNumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class PngPredictorStream extends ByteStream {
  private int predictor;
  private int colors;
  private int bitsPerComponent;
  private int columns;

  protected int bytesPerPixel;
  protected int bytesPerRow;

  public PngPredictorStream(ByteStream parent, PdfDictionary params) throws Exception {
    // The constructor needs a non-null params dictionary; a missing Predictor entry counts as 1.
    PdfNumber pred = (PdfNumber) params.get("Predictor");
    if (pred == null) {
      predictor = 1;
    } else {
      predictor = pred.value;
    }

    // Values of 1 or below become 15, so such a stream still goes through PNG row decoding.
    if (predictor <= 1) predictor = 15;
    // only the TIFF predictor (2) and the PNG predictors (10-15) are accepted
    if (predictor != 2 && 
      (predictor < 10 || predictor > 15)) throw new PdfException("unsupported predictor: " + predictor);

    this.parent = parent;
    this.params = params;

    PdfNumber colors = (PdfNumber) params.get("Colors");
    if (colors == null) {
      this.colors = 1;
    } else {
      this.colors = colors.value;
    }

    PdfNumber bitsPerComponent = (PdfNumber) params.get("BitsPerComponent");
    if (bitsPerComponent == null) {
      this.bitsPerComponent = 8;
    } else {
      this.bitsPerComponent = bitsPerComponent.value;
    }

    PdfNumber columns = (PdfNumber) params.get("Columns");
    if (columns == null) {
      this.columns = 1;
    } else {
      this.columns = columns.value;
    }

    // Rounds bits up to whole bytes. For example, 3 colors at 8 bits give 3 bytes per pixel, and
    // 10 columns of 1 color at 1 bit give (10+7)>>3 = 2 bytes per row.
    bytesPerPixel = (this.colors * this.bitsPerComponent + 7) >> 3;
    bytesPerRow = (this.columns * this.colors * this.bitsPerComponent + 7) >> 3;

    // Mirrors the parent's bytes and size until decode() replaces them.
    this.data = parent.data;
    this.markPos = 0;
    this.length = parent.length;
    this.end = parent.length;
  }

  @Override
  public byte[] decode() {
    if(decoded) return data;
    if (parent != null) {
      this.data = parent.decode();
    }

    try {
      data = decodePredicted();
      length = data.length;
      end = markPos + length;
    } catch (Exception e) {
      length = data.length;
      end = markPos + length;
      e.printStackTrace();
    }
    decoded = true;

    return data;
  }

  public byte[] decodePredicted() throws IOException, DataFormatException {
    // Predictor 2 returns the parent's decoded bytes unchanged.
    if (predictor == 2) return parent.data;

    List<byte[]> rows = new ArrayList<byte[]>();
    byte[] lastRow = null;
    // Same value as the bytesPerRow field, computed again with ceil.
    int bytesPerRow = (int) Math.ceil((this.columns * this.colors * this.bitsPerComponent) / 8.0);
    // each row is preceded by a single PNG filter type byte
    while (parent.remaining() >= bytesPerRow + 1) {
      int filterType = 0xFF & parent.read();
      byte[] row = parent.readBytes(bytesPerRow);
      switch (filterType) {
        case 0:
          // none, pass through
          break;
        case 1:
          unfilterSub(row);
          break;
        case 2:
          unfilterUp(row, lastRow);
          break;
        case 3:
          unfilterAverage(row, lastRow);
          break;
        case 4:
          unfilterPaeth(row, lastRow);
          break;
        default:
          // Unknown filter types leave the row bytes as read.
          break;
      }
      rows.add(row);
      // The row is already unfiltered when it becomes lastRow, because Up, Average and Paeth
      // predict from decoded bytes.
      lastRow = row;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (byte[] row : rows) {
      baos.write(row);
    }
    return baos.toByteArray();
  }

  /**
   * Sub adds the decoded byte one pixel to the left, with byte addition wrapping mod 256. Bytes in
   * the first pixel have no left neighbour and stay as read.
   */
  protected void unfilterSub(byte[] row) {
    int bytesPerPixel = (int) Math.ceil((this.bitsPerComponent * this.colors) / 8.0);
    for (int i = 0; i < row.length; i++) {
      int idx = i - bytesPerPixel;
      if (idx >= 0) {
        row[i] += row[idx];
      }
    }
  }

  protected void unfilterUp(byte[] row, byte[] lastRow) {
    // On the first row the upper neighbour counts as 0, so the row stays as read.
    if (lastRow == null) {
      return;
    }
    for (int i = 0; i < row.length; i++) {
      row[i] += lastRow[i];
    }
  }

  protected void unfilterAverage(byte[] row, byte[] lastRow) {
    int bytesPerPixel = (int) Math.ceil((this.bitsPerComponent * this.colors) / 8.0);
    for (int i = 0; i < row.length; i++) {
      int left = 0;
      int up = 0;
      int idx = i - bytesPerPixel;
      if (idx >= 0) {
        left = row[idx] & 0xFF;
      }
      if (lastRow != null) {
        up = lastRow[i] & 0xFF;
      }
      // Treats left and up as unsigned 0 to 255 and halves with integer division. Example: left
      // 200 and up 101 add 150.
      row[i] += (byte) (Math.floor((left + up) / 2));
    }
  }

  protected void unfilterPaeth(byte[] row, byte[] lastRow) {
    int bytesPerPixel = (int) Math.ceil((this.bitsPerComponent * this.colors) / 8.0);
    for (int i = 0; i < row.length; i++) {
      int left = 0;
      int up = 0;
      int upperLeft = 0;

      int idx = i - bytesPerPixel;
      if (idx >= 0) {
        left = row[idx] & 0xFF;
      }
      if (lastRow != null) {
        up = lastRow[i] & 0xFF;
      }
      if (idx >= 0 && lastRow != null) {
        upperLeft = lastRow[idx] & 0xFF;
      }

      // Missing neighbours count as 0, so on the first row Paeth reduces to adding the left byte.
      row[i] += (byte) paethPredictor(left, up, upperLeft);
    }
  }

  /**
   * Returns whichever of left, up and upper-left is closest to left+up-upleft, with ties going to
   * left, then up. Example: 10, 20, 15 gives p=15 and distances 5, 5, 0, so it returns 15.
   */
  protected int paethPredictor(int left, int up, int upleft) {
    int p = left + up - upleft;
    int dleft = Math.abs(p - left);
    int dup = Math.abs(p - up);
    int dupleft = Math.abs(p - upleft);
    if (dleft <= dup && dleft <= dupleft) {
      return left;
    } else if (dup <= dupleft) {
      return up;
    } else {
      return upleft;
    }
  }
}

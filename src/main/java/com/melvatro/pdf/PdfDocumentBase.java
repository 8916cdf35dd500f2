/*
 * Wraps a PDF that is parsed lazily from a byte array, stream or URL into the pdf field, and
 * exposes its Info entries, page boxes, page content and page deletion. Most public methods first
 * call ensureRead, which runs read and so the subclass's readPdf while pdf is still null. One
 * other document can be attached, either by append or by overlay/underlay but not both; the
 * attached one is marked assigned so it cannot be written on its own, and write then emits the
 * combined output. computeScope turns a comma-separated page selection into a per-page boolean
 * mask that the overlay path uses.
 */
package com.melvatro.pdf;

import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageSize;
import com.melvatro.pdf.encryption.EncryptionException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfRecoverableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;

public abstract class PdfDocumentBase {

    /**
     * Set on a document once it has been attached to another through append or overlay; write then
     * throws instead of writing it.
     */
    protected boolean assigned;
    /**
     * Only one of bytes, inputStream and url is set, depending on which constructor was used.
     */
    protected byte[] bytes;
    protected InputStream inputStream;
    protected URL url;
    protected PdfDocumentBase merged; // append support
    protected PdfDocumentBase overlaid;  // overlay support
    /**
     * Parsed document; null until read or ensureRead fills it.
     */
    public PdfDocument pdf;
    // flag indicating that this pdf was already read
    protected boolean initialized;
    protected String password;
    protected short revision;

    // overlay-related
    protected boolean[] overlayPages;
    /**
     * One flag per page of this document, index 0 being page 1, built from baseScope and passed to
     * writeOverlay.
     */
    protected boolean[] basePages;
    protected boolean underlay;
    /**
     * Kept within 0 to 255 by overlayDocument.
     */
    protected int overlayOpacity;

    protected PdfDocumentBase() {
    }

    /**
     * Arrays under 50 bytes are rejected up front; nothing is parsed until the first read.
     */
    public PdfDocumentBase(byte[] pdf, String password) throws InvokeException {
        if (pdf == null) {
            throw new InvokeException("bytes is null");
        }
        if (pdf.length < 50) {
            throw new InvokeException("bytes array size is too short to be a valid PDF");
        }
        this.bytes = pdf;
        this.password = password;
    }

    public PdfDocumentBase(InputStream pdf, String password) throws InvokeException {
        if (pdf == null) {
            throw new InvokeException("stream is null");
        }
        this.inputStream = pdf;
        this.password = password;
    }

    public PdfDocumentBase(URL pdf, String password) throws InvokeException {
        if (pdf == null) {
            throw new InvokeException("URL is null");
        }
        this.url = pdf;
        this.password = password;
    }

    /**
     * Writes the document into the specified output stream and closes the stream.
     *
     * @param out output stream
     * @throws java.io.IOException          if something with the output went wrong
     */
    public void write(OutputStream out)
            throws IOException, InvokeException {
        // Passes a null user password and permissions of -1.
        write(out, null, -1);
    }

    /**
     * Writes the document, together with a merged or overlaid document if any,
     * into the specified output stream and closes the stream.
     *
     * @param out output stream
     * @throws java.io.IOException          if something with the output went wrong
     */
    public void write(OutputStream out, String userPassword, int permissions)
            throws IOException, InvokeException, InvalidPasswordException {
        // A document already attached to another cannot be written by itself.
        if (assigned){
            throw new InvokeException("Cannot write the document. The document objects are already assigned to another document.");
        }
        try {
            ensureRead();
            // Only one branch can apply, since append and overlayDocument each refuse to run when
            // the other kind of document is already attached.
            if (merged != null) {
                // The attached document is parsed on demand if append or overlay found it already
                // initialized but without a parsed pdf.
                if (merged.pdf == null) {
                    merged.read();
                }
                pdf.writeMerged(out, merged.pdf, true, userPassword, permissions);
                out.close();
            } else if (overlaid != null) {
                if (overlaid.pdf == null) {
                    overlaid.read();
                }
                pdf.writeOverlay(out, overlaid.pdf, basePages, overlayOpacity, underlay, userPassword, permissions);
                out.close();
            } else {
                pdf.writeEncrypted(out, userPassword, permissions);
                out.close();
            }
        } catch (EncryptionException e) {
            // Encryption failures reach callers as an IOException that keeps the original as its
            // cause.
            throw new IOException(e);
        }
    }

    public void append(PdfDocumentBase pdfDocument)
            throws IOException {
        // This document must be parsed first so that its object count is known for the next step.
        ensureRead();
        if (overlaid != null) {
            throw new InvokeException("An attempt to combine a merge and an overlay call");
        }
        if (merged != null) {
            throw new InvokeException("An attempt to merge with more than one document. Write (i.e to byte array) and re-read the document to merge more");
        }
        if (!pdfDocument.isInitialized()) {
            // An unread document is parsed with this document's current object count as its
            // starting object number; one already initialized is used as it is.
            pdfDocument.readPdf(getNextObjectNumber());
        }
        pdfDocument.assigned = true;
        merged = pdfDocument;
    }

    public void overlay(PdfDocumentBase pdfDocument, int opacity)
            throws IOException {
        overlayDocument(pdfDocument, null, null, opacity, false);
    }

    public void overlay(PdfDocumentBase pdfDocument, String overlayScope, String baseScope, int opacity)
            throws IOException {
        overlayDocument(pdfDocument, overlayScope, baseScope, opacity, false);
    }

    public void underlay(PdfDocumentBase pdfDocument, int opacity)
            throws IOException {
        overlayDocument(pdfDocument, null, null, opacity, true);
    }

    public void underlay(PdfDocumentBase pdfDocument, String overlayScope, String baseScope, int opacity)
            throws IOException {
        overlayDocument(pdfDocument, overlayScope, baseScope, opacity, true);
    }

    private void overlayDocument(PdfDocumentBase pdfDocument, String overlayScope, String baseScope, int opacity, boolean underlay)
            throws IOException {
        ensureRead();
        // The underlay flag is stored before the checks below, so it changes even when the call
        // then throws.
        this.underlay = underlay;
        if (merged != null) {
            throw new InvokeException("An attempt to combine a merge and an overlay call");
        }
        if (overlaid != null) {
            throw new InvokeException("An attempt to overlay with more than one document. Write (i.e to byte array) and re-read the document to overlay more");
        }
        // baseScope is resolved against this document's page count; merged is null here, so that
        // count covers only this document's own pages.
        basePages = computeScope(baseScope, getNumberOfPages());
        if (!pdfDocument.isInitialized()) {
            pdfDocument.readPdf(getNextObjectNumber());
        }
        overlayPages = computeScope(overlayScope, pdfDocument.getNumberOfPages());
        // Pages outside overlayScope are deleted from the overlay document, highest number first;
        // for example "odd" on a 4-page overlay deletes page 4 and then page 2.
        for (int i = overlayPages.length - 1; i >= 0; i--) {
            if (!overlayPages[i]) {
                pdfDocument.deletePage(i + 1);
            }
        }
        pdfDocument.assigned = true;
        overlaid = pdfDocument;
        // Negative values become 255 and larger ones are clipped: -1 gives 255, 300 gives 255, 128
        // stays 128.
        overlayOpacity = opacity < 0 ? 255 : Math.min(opacity, 255);
    }

    private boolean isInitialized() {
        return initialized;
    }

    protected void ensureRead()
            throws IOException, InvalidPasswordException {
        // Reads only once; later calls find pdf set and return at once.
        if (pdf == null) {
            try {
                read();
            } catch (PdfRecoverableException e) {
                // A recoverable parse failure during reading is reported as a wrong password.
                throw new InvalidPasswordException(e.getMessage());
            }
        }
        // Covers a read that returned without filling pdf.
        if (pdf == null) {
            throw new InvokeException("cannot read PDF");
        }
    }

    /**
     * @return the number of pages, including the pages of a merged document
     */
    public int getNumberOfPages() throws IOException, InvalidPasswordException {
        // The count goes down through merged documents: 3 own pages plus a merged 5-page document
        // gives 8.
        ensureRead();
        int merage = 0;
        if (merged != null) {
            merage = merged.getNumberOfPages();
        }
        return pdf.getPageCount() + merage;
    }

    public int getPermissions() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getPermissions();
    }

    public String getTitle() throws IOException, InvalidPasswordException {
        ensureRead();
        // Each Info getter and setter passes the matching Info dictionary key, such as "Title", to
        // the parsed document.
        return pdf.getInfo("Title");
    }

    public void setTitle(String title) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Title", title);
    }

    public String getAuthor() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Author");
    }

    public void setAuthor(String author) throws IOException {
        ensureRead();
        pdf.setInfo("Author", author);
    }

    public String getPdfFormatVersion() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getPdfVersion();
    }

    public String getMetadata() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getMetadata();
    }

    public String getCreationDate() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("CreationDate");
    }

    public String dumpOutlines() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getOutlineText();
    }

    public String getKeywords() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Keywords");
    }

    public void setKeywords(String keywords) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Keywords", keywords);
    }

    public String getCreator() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Creator");
    }

    public void setCreator(String creator) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Creator", creator);
    }

    public String getProducer() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Producer");
    }

    public String getSubject() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Subject");
    }

    public void setSubject(String subject) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Subject", subject);
    }

    public void setModDate() throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setModDate();
    }

    public String getModDate() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("ModDate");
    }

    public void read()
            throws IOException, InvokeException, InvalidPasswordException {
        // Parsing starts at object number 0, unlike append and overlay, which pass the host
        // document's object count.
        readPdf(0);
    }


    /**
     * The argument is the first object number the subclass should use while parsing.
     */
    protected abstract void readPdf(int initialObject)
            throws IOException, InvalidPasswordException;

    protected int getNextObjectNumber() {
        return pdf.getObjectCount();
    }

    public PageSize getPageSize(int pageNumber) throws InvalidPasswordException, IOException {
        PageSize pageSize = null;
        try {
            ensureRead();
            float width = 0.0f;
            float height = 0.0f;
            // The box is read as [x1, y1, x2, y2]; a CropBox of [0, 0, 612, 792] gives a width of
            // 612 and a height of 792.
            float[] cropBox = getPageBox(pageNumber, "CropBox");
            if (cropBox != null) {
                width = cropBox[2] - cropBox[0];
                height = cropBox[3] - cropBox[1];
            } else {
                // no crop box: fall back to the media box
                cropBox = getPageBox(pageNumber, "MediaBox");
                if (cropBox != null) {
                    width = cropBox[2] - cropBox[0];
                    height = cropBox[3] - cropBox[1];
                }
            }
            // No box at all, or a zero or negative width or height, leaves the result null.
            if ((width > 0) && (height > 0)) {
                pageSize = new PageSize(width, height);
            }
        } catch (PdfParseException e) {
            // Parse errors are printed and the method returns null instead of throwing.
            e.printStackTrace();
        }
        return pageSize;
    }

    public float[] getPageBox(int pageNumber, String boxType) throws InvalidPasswordException, IOException {
        float[] box = null;
        try {
            ensureRead();
            // Page numbers here are 1-based and the document expects 0-based.
            box = pdf.getPageBox(pageNumber - 1, boxType);
        } catch (PdfParseException e) {
            // A parse error yields null, so callers such as getPageSize treat it as a missing box.
            box = null;
            e.printStackTrace();
        }
        return box;
    }

    public String getPageContent(int k) throws InvalidPasswordException, IOException {
        try {
            ensureRead();
            // k goes to the parsed document unchanged, without the shift by one that getPageBox
            // applies.
            return pdf.getPageContent(k);
        } catch (PdfParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int deletePage(int pageNum) throws InvalidPasswordException, IOException {
        ensureRead();
        // Deleting is refused while a merged document is attached, since the page count would then
        // span two documents.
        if (merged != null) {
            throw new InvokeException("Cannot delete pages in a merged document. Write and re-read the document or delete the corresponging pages in the original PDFs before a merge");
        }
        return pdf.deletePage(pageNum);
    }

    /**
     * Builds a mask of len flags, where index i stands for page i + 1, from a comma-separated list
     * of single pages, ranges such as 2-4, open ranges such as 3+ and the filters odd, even, last
     * and skiplast. Numbers are marked in a first pass and filters are applied in a second pass,
     * so the order of tokens does not matter.
     */
    public static boolean[] computeScope(String string, int len) {
        boolean[] scope = new boolean[len];
        // A null or blank selection keeps every page.
        if (string == null || "".equals(string.trim())) {
            for (int i = 0; i < len; i++) {
                scope[i] = true;
            }
            return scope;
        }
        boolean parsed = false;
        StringTokenizer stringTokenizer = new StringTokenizer(string, ",");
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken().trim();
            // Filter keywords are skipped in this pass and applied after all numbers have been
            // marked.
            if ("odd".equalsIgnoreCase(token) || "even".equalsIgnoreCase(token) || "skiplast".equalsIgnoreCase(token) || "last".equalsIgnoreCase(token)) {
                continue;
            }
            int i = 0;
            int l = 0;
            int pos = -1;
            // A range such as 2-4 with len 10 marks indices 1 to 3, that is pages 2 to 4; the
            // upper end is clipped to len, and a start below 1 is rejected as invalid.
            if ((pos = token.indexOf('-')) > 0) {
                try {
                    i = Integer.parseInt(token.substring(0, pos)) - 1;
                    if (i < 0) throw new NumberFormatException(token);
                    int rawl = Integer.parseInt(token.substring(pos + 1));
                    for (int j = i; j < len && j < rawl; j++) {
                        scope[j] = true;
                    }
                    parsed = true;
                } catch (NumberFormatException e) {
                    // Invalid tokens are printed and skipped; the other tokens still apply.
                    System.out.println("ERROR: Invalid scope directive defined: " + token);
                }
                continue;
            }
            // "3+" marks page 3 through the last page.
            if (token.endsWith("+")) {
                try {
                    i = Integer.parseInt(token.substring(0, token.length() - 1)) - 1;
                    if (i < 0) throw new NumberFormatException(token);
                    for (int j = i; j < len; j++) {
                        scope[j] = true;
                    }
                    parsed = true;
                } catch (NumberFormatException e) {
                    System.out.println("ERROR: Invalid scope directive defined: " + token);
                }
                continue;
            }
            try {
                // A single page such as 5 sets index 4; a number outside the document sets nothing
                // but still counts as parsed.
                i = Integer.parseInt(token) - 1;
                // pages outside the document are skipped
                if (i >= 0 && i < len) {
                    scope[i] = true;
                }
                parsed = true;
            } catch (NumberFormatException e) {
                System.out.println("ERROR: Invalid scope directive defined: " + token);
            }
        }
        // If no token selected pages, as when the string holds only filters or invalid entries,
        // every page starts selected; "odd" alone on 5 pages thus ends as pages 1, 3 and 5.
        if (!parsed) {
            for (int i = 0; i < len; i++) {
                scope[i] = true;
            }
        }
        // The second pass only clears flags and never sets them, so filters narrow the pages
        // chosen above.
        StringTokenizer stringTokenizer2 = new StringTokenizer(string, ",");
        while (stringTokenizer2.hasMoreTokens()) {
            String token = stringTokenizer2.nextToken().trim();
            // "odd" clears the odd indices, which are the even page numbers, so pages 1, 3, 5
            // remain.
            if ("odd".equalsIgnoreCase(token)) {
                for (int i = 0; i < len; i++) {
                    if (i % 2 != 0) {
                        scope[i] = false;
                    }
                }
            }
            // "even" clears indices 0, 2, 4, so pages 2, 4, 6 remain.
            if ("even".equalsIgnoreCase(token)) {
                for (int i = 0; i < len; i++) {
                    if (i % 2 == 0) {
                        scope[i] = false;
                    }
                }
            }
            // "last" clears every page except the final one, whatever the numbers selected.
            if ("last".equalsIgnoreCase(token)) {
                for (int i = 0; i < len - 1; i++) {
                    scope[i] = false;
                }
            }
            if ("skiplast".equalsIgnoreCase(token)) {
                // "skiplast" clears only the final page, so "1-3,skiplast" on 3 pages leaves pages
                // 1 and 2.
                scope[len - 1] = false;
            }
        }
        return scope;
    }

}

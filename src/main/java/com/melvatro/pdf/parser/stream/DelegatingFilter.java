/*
 * Decrypts a parent stream's raw bytes through the supplied CipherEngine, once, on the first
 * decode or getRawData call. Because getRawData returns the decrypted array, callers asking this
 * stream for raw data receive plaintext. If decryption throws, the raw bytes are kept.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.encryption.CipherEngine;
import com.melvatro.pdf.parser.PdfParseException;

/**
 * a filter which decrypts the raw data of its parent stream
 */
public class DelegatingFilter extends PdfInputStream
{
    CipherEngine decoder;

    /**
     * creates a new filter with the given parent stream
     */
    public DelegatingFilter(PdfInputStream parentStream, CipherEngine decoder) throws PdfParseException {
        this.decoder = decoder;
        parent               = parentStream;

        data                 = null;
        start                = 0;
        position             = 0;
        params               = parent.params;

        // length holds the parent's encrypted size until decode replaces it.
        length               = parent.length;
        end                  = start + length;
    }

    
    public byte[] decode() {
        if (!decoded) {
        	byte[] rawData = new byte[0];
            // The parent's raw data is used instead of its decoded output, so the parent's own
            // decode step is bypassed.
            if (parent != null) rawData = parent.getRawData();
            try {
                data = decodeBytes(rawData, true);
                length = data.length;
                end = start + length;
            } catch (Exception ex) {
                data = rawData;
                length = data.length;
                end = start + length;
                ex.printStackTrace();
            }
            decoded = true;
        }
        return data;
    }

    
    
    public byte[] getRawData() {
        // if not yet decrypted
        decode();
        return data;
    } // getRawData ()
    


    /**
     * decodes data with the given decoder
     */
    public byte[] decodeBytes(byte[] input, boolean fully) {
        // The fully flag is not consulted; the whole input goes to decrypt in one call.
        return decoder.decrypt(input);
	}



}

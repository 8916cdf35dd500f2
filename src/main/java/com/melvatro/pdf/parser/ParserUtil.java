/*
 * Gathers the static helpers the PDF reader shares. All logging goes through one Base instance,
 * whose level is taken from envLogLevel when the class loads, and log behaves the same as warn.
 * The hex, date and stream helpers keep no state.
 */
package com.melvatro.pdf.parser;

import com.melvatro.util.Base;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers of the PDF reader: logging through the library log level, hex text, PDF dates
 * and reading a whole input stream.
 */
public final class ParserUtil {

    /**
     * An anonymous subclass whose initializer sets the inherited logLevel and logName fields.
     */
    private static final Base LOG = new Base() {
        {
            logLevel = envLogLevel;
            logName = "PdfParser";
        }
    };

    private ParserUtil() {
    }

    public static void info(String text) {
        LOG.log(Base.LOG_INFO, text);
    }

    public static void warn(String text) {
        LOG.log(Base.LOG_WARN, text);
    }

    public static void log(String text) {
        warn(text);
    }

    public static void logError(String text) {
        LOG.log(Base.LOG_ERROR, text);
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        // Character.forDigit gives lowercase digits, so the whole result is upper-cased. Each byte
        // becomes two digits, so 0x0A gives 0A.
        return sb.toString().toUpperCase();
    }

    /**
     * The current time as a PDF date, D:yyyyMMddHHmmss+hh'mm', or with xmp as
     * yyyy-MM-ddTHH:mm:ss+hh:mm.
     */
    public static String pdfDate(boolean xmp) {
        // Z formats the offset as +hhmm, so +0530 splits after three characters into +05 and 30.
        // The zone comes from a separate Date than now.
        String zone = new SimpleDateFormat("Z").format(new Date());
        Date now = new Date();
        if (xmp) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(now) + zone.substring(0, 3) + ":" + zone.substring(3);
        }
        return "D:" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + zone.substring(0, 3) + "'" + zone.substring(3) + "'";
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reading stops when read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

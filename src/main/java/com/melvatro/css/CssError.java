/*
 * Records a parse problem together with its line and formats it for messages, optionally quoting
 * the line from the source.
 */
package com.melvatro.css;

/**
 * A problem found while parsing a style sheet, with the line it was found on (1-based).
 */
public class CssError {
    private final int line;
    private final String message;

    public CssError(int line, String message) {
        this.line = line;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message with its line number and, when the source text is given and holds that line,
     * the offending line itself; a source without that many lines is used as a description.
     */
    public String format(String source) {
        String text = "line " + line + ": " + message;
        if (source == null) {
            return text;
        }
        String[] lines = source.split("\r\n|\r|\n", -1);
        if (lines.length > 1 && line >= 1 && line <= lines.length) {
            return text + "\n    " + lines[line - 1].trim();
        }
        // Single-line sources and out-of-range line numbers end here.
        return text + " in " + source;
    }

    public String toString() {
        return format(null);
    }
}

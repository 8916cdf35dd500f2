/*
 * Keeps a fixed catalogue of warnings and errors indexed by code and hands them out as copies that
 * carry per-use details. getMessage clones the catalogue entry, so setting details never changes
 * the shared template. addUniqueMessage keeps at most one message per code in a list.
 */
package com.melvatro;

import java.util.Vector;

/**
 * Status message carrying structured information: severity, code, text and details
 */
public class StatusMessage {
    public static final int WARNING   = 1;
    public static final int ERROR     = 2;

    private int severity;
    private int code;
    private String text;
    private String details;

    public static StatusMessage getMessage(int code, String details) {
        // Codes index the array directly, so each entry's position must equal its code. A code
        // past the end returns null, while a negative code throws ArrayIndexOutOfBoundsException.
        if (code >= messages.length) return null;
        StatusMessage clone = (StatusMessage) messages[code].clone();
        clone.setDetails(details);
        return clone;
    }

    /**
     * Order matters, because getMessage looks entries up by position.
     */
    public static StatusMessage[] messages = new StatusMessage[]{
        new StatusMessage(WARNING, 0, "setPermissions() call ignored. PDF/A does not allow document encryption"),
            new StatusMessage(WARNING, 1, "Soft mask (alpha channel) of a translucent image is ignored"),
            new StatusMessage(ERROR, 2, "Some document fonts are not embedded"),
            new StatusMessage(ERROR, 3, "You license does not allow RTF output"),
            new StatusMessage(ERROR, 4, "You license does not allow PDF/A output"),
            new StatusMessage(ERROR, 5, "You license does not allow image output"),
            new StatusMessage(ERROR, 6, "You license does not enable Pro features"),
            new StatusMessage(WARNING, 7, "Opacity setting ignored. PDF/A does not allow transparency"),

    };

    public static void addUniqueMessage(Vector<StatusMessage> statusMessages, StatusMessage message) {
        for (StatusMessage existingMessage : statusMessages) {
            // Only the code is compared, so a later message with the same code but different
            // details is dropped and the first one's details are kept.
            if(existingMessage.code == message.code) return;
        }
        statusMessages.add(message);
    }

    public StatusMessage(int severity, int code, String text) {
        this.severity = severity;
        this.code = code;
        this.text = text;
    }

    public Object clone() {
        // The copy omits details, leaving them null until setDetails is called.
        return new StatusMessage(severity, code, text);
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isError() {
        return severity == ERROR;
    }

    public boolean isWarning() {
        return severity == WARNING;
    }

    public String getMessage() {
        return text;
    }
}

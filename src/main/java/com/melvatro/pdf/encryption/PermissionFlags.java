/*
 * Immutable holder of the raw permission integer; setUp writes it as /P and mixes it into the file
 * key.
 */
package com.melvatro.pdf.encryption;

/**
 * The /P value of the encryption dictionary: the bits of the operations the user password allows.
 */
public class PermissionFlags {

    public final int value;

    public PermissionFlags(int value) {
        this.value = value;
    }
}
